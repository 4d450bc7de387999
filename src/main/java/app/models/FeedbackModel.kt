/*
 * A user feedback message with its sender email, creation time and sync state.
 */
package app.models

import kotlinx.datetime.Instant

data class FeedbackModel(
    val id: String,
    val message: String,
    val userEmail: String,
    val createdTimestamp: Instant,
    val state: SyncState)
    : Model
