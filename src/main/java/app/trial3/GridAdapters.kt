package app.trial3

import app.cash.sqldelight.ColumnAdapter

/**
 * Every adapter is star-projected, so callers must cast before calling encode or decode.
 */
class GridAdapters (
    val numberAdapter: ColumnAdapter<*, *>,
    private val lengthAdapter: ColumnAdapter<*, *>,
    val columnPositionAdapter: ColumnAdapter<*, *>,
    val rowPositionAdapter: ColumnAdapter<*, *>,
    val stateAdapter: ColumnAdapter<*, *>,
    val timestampAdapter: ColumnAdapter<*, *>,
    val trialIdAdapter: ColumnAdapter<*, *>,
    val datasetIdAdapter: ColumnAdapter<*, *>,
)
