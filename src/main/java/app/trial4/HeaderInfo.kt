/*
 * Immutable value holding a string id and name, equal when both match.
 */
package app.trial4

data class HeaderInfo(
    val id: String,
    val name: String
)
