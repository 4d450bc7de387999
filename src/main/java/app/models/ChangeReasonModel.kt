/*
 * Records a reason for a change to a fact, with its sync state.
 */
package app.models


data class ChangeReasonModel(
    val id: String,
    val reason: String,
    val state: SyncState,
    val trialId: Int,
    val brameTorId: Int,
    val factId: String,
    val factLogId: String,
) : Model
