package app.facts

import app.models.EntryDimensionModel

/**
 * Orders dimensions by itemOrder, ascending. compareValues places a null before any non-null
 * value.
 */
internal class ItemOrderComparator : Comparator<EntryDimensionModel> {
    override fun compare(a: EntryDimensionModel, b: EntryDimensionModel): Int {
        return compareValues(a.itemOrder, b.itemOrder)
    }
}
