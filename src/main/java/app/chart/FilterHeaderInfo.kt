/*
 * Names a filter header by id, with mutable visibility.
 */
package app.chart

data class FilterHeaderInfo(
    val id: String,
    val name: String,
    var isVisible: Boolean,
)
