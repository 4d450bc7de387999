/*
 * Orders EntryDimensionModel values ascending by their order field through compareValues, which
 * puts a null order first.
 */
package app.trial4

import app.models.EntryDimensionModel

class EntryValueComparator : Comparator<EntryDimensionModel> {
    override fun compare(e1: EntryDimensionModel, e2: EntryDimensionModel): Int {
        return compareValues(e1.order, e2.order)
    }
}
