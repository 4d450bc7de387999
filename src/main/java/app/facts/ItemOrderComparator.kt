/*
 * Sorts dimensions by order, smallest first; listQueueByIds uses it for each extra's dimensions.
 */
package app.facts

import app.models.EntryDimensionModel

/**
 * Orders dimensions by order, ascending.
 */
internal class ItemOrderComparator : Comparator<EntryDimensionModel> {
    override fun compare(a: EntryDimensionModel, b: EntryDimensionModel): Int {
        return compareValues(a.order, b.order)
    }
}
