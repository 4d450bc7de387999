/*
 * Holds dimension entries with per-index selection and an expansion flag, and exposes them through
 * a FilterItemSource that reads the live lists and flag, so toggles show without rebuilding the
 * source.
 */
package app.chart

import app.ui.helpers.FilterItemSource

/**
 * selected must hold one entry per dimension, matched by index.
 */
data class DimensionMetaFilterData(
    val dimensions: MutableList<Triple<String, String, Boolean>>,
    val selected: MutableList<Boolean>,
    var isExpanded: Boolean = false,
) {
    val filterSource =
        object : FilterItemSource {
            override fun count() = dimensions.size

            // The second element of each triple serves as the item name.
            override fun getName(index: Int) = dimensions[index].second

            override fun isChecked(index: Int) = selected[index]

            override fun isExpanded() = isExpanded
        }

    fun toggleExpanded() {
        isExpanded = !isExpanded
    }

    fun toggle(index: Int) {
        selected[index] = !selected[index]
    }
}
