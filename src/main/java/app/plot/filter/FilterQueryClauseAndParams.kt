/*
 * Groups filter clause fragments with their parameter lists; row and column clauses share one list
 * of location parameters.
 */
package app.plot.filter

data class FilterQueryClauseAndParams(
    val plotNameFilterClause: List<String>,
    val plotNameFilterParams: List<String>,
    val dimensionFilterClause: List<String>,
    val dimensionFilterParams: List<String>,
    val rowFilterClause: List<String>,
    val columnFilterClause: List<String>,
    val locationFilterParams: List<String>
)
