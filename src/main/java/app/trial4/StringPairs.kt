/*
 * Extension that puts the receiver and the argument, in that order, into an IdValuePair.
 */
package app.trial4

fun String.pairOf(that: String): IdValuePair { return IdValuePair(this, that) }
