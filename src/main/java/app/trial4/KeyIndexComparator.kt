/*
 * Sorts map entries by the order of their DatasetModel key, ascending, never looking at the entry
 * value.
 */
package app.trial4

import app.models.DatasetModel

class KeyIndexComparator : Comparator<Map.Entry<DatasetModel, *>> {
    override fun compare(m1: Map.Entry<DatasetModel, *>, m2: Map.Entry<DatasetModel, *>): Int {
        return compareValues(m1.key.order, m2.key.order)
    }
}
