/*
 * Pairs a display name with an optional id for a dropdown entry.
 */
package app.chart

data class DropDownSelectionItem(
    val id: String?,
    val name: String,
)
