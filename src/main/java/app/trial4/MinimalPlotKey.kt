/*
 * Value key of an ordered dimension list plus an optional reference dimension.
 */
package app.trial4

data class MinimalPlotKey(
    val dimensions: List<String>,
    val referenceDimension: String?
)
