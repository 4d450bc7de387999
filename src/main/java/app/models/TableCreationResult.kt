package app.models

/**
 * @property query query executed when creating this table
 */
data class TableCreationResult(
    val tableName: String,
    val query: String,
)
