package app.trial3

import app.cash.sqldelight.ColumnAdapter
import app.models.SyncState
import kotlinx.datetime.Instant

/**
 * Column adapters of the Plot table: Int columns are stored as Long, state and timestamp as text.
 */
class GridAdapters (
    val numberAdapter: ColumnAdapter<Int, Long>,
    val lengthAdapter: ColumnAdapter<Int, Long>,
    val columnPositionAdapter: ColumnAdapter<Int, Long>,
    val rowPositionAdapter: ColumnAdapter<Int, Long>,
    val stateAdapter: ColumnAdapter<SyncState, String>,
    val timestampAdapter: ColumnAdapter<Instant, String>,
    val trialIdAdapter: ColumnAdapter<Int, Long>,
    val datasetIdAdapter: ColumnAdapter<Int, Long>,
)
