/*
 * Holds one change-reason row with its sync state, plus the adapters that convert the state to
 * text and the two Int ids to Long.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter
import app.models.SyncState

data class ChangeReasonLog2(
    val id: String,
    val reason: String,
    val state: SyncState,
    val trialId: Int,
    val brameTorId: Int,
    val factId: String,
    val factLogId: String,
) {
    /**
     * Prints the name ChangeReasonLog, without the 2.
     */
    override fun toString(): String =
        "ChangeReasonLog(id=$id, reason=$reason, state=$state, trialId=$trialId, " +
            "brameTorId=$brameTorId, factId=$factId, factLogId=$factLogId)"

    class ChangeReasonLogAdapter(
        val stateAdapter: ColumnAdapter<SyncState, String>,
        val trialIdAdapter: ColumnAdapter<Int, Long>,
        val brameTorIdAdapter: ColumnAdapter<Int, Long>,
    )
}
