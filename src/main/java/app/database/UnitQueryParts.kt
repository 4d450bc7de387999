/*
 * Groups three SQL clause strings; only the offset clause may be null.
 */
package app.database

data class UnitQueryParts(
    val factorClause: String,
    val offsetClause: String?,
    val joinClause: String
)
