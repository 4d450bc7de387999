package app.models

import Pg.h_2

/**
 * Feedback message with sender email, creation time and its own SyncState.
 */
data class FeedbackModel(
    val id: String,
    val message: String,
    val userEmail: String,
    val createdTimestamp: h_2,
    val state: SyncState)
    : Model
