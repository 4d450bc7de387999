/*
 * Adds a check for whether content is the NoContent kind.
 */
package app.http

internal val OutgoingContent.isNoContent: Boolean
    get() = this is OutgoingContent.NoContent
