package app.trial3

import app.cash.sqldelight.ColumnAdapter
import app.models.SyncState
import kotlinx.datetime.Instant

/**
 * One row of the Dimension table. Only anonymizedCode may be null.
 */
data class Dimension(
    val id: String,
    val name: String,
    val anonymizedCode: String?,
    val state: SyncState,
    val createdTimestamp: Instant,
    val dimensionMetaId: Int
) {
    /**
     * state and createdTimestamp are stored as text, dimensionMetaId as Long.
     */
    class Adapter(
        val stateAdapter: ColumnAdapter<SyncState, String>,
        val createdTimestampAdapter: ColumnAdapter<Instant, String>,
        val dimensionMetaIdAdapter: ColumnAdapter<Int, Long>,
    )
}
