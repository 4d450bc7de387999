package app.chart

import Qe.B_2
import app.ui.helpers.FilterItemSource

/**
 * isSelected must hold one entry per dimension, matched by index.
 */
data class DimensionMetaFilterData(
    val dimensions: List<B_2<*, *>>,
    val isSelected: MutableList<Boolean>,
    var isExpanded: Boolean = false,
) {
    /**
     * The source reads the live lists and flag, so toggles show without rebuilding it.
     */
    val filterSource =
        object : FilterItemSource {
            override fun count() = dimensions.size

            override fun getName(index: Int) = dimensions[index].g() as String

            override fun isItemSelected(index: Int) = isSelected[index]

            override fun isExpanded() = isExpanded
        }

    fun toggleExpanded() {
        isExpanded = !isExpanded
    }

    fun toggleSelected(index: Int) {
        isSelected[index] = !isSelected[index]
    }
}
