package app.measurement.items

import app.models.DatasetDimensionMeta2

@Suppress("AnonymousObjectCanBeRemoved")
class ItemOrderComparator : Comparator<Pair<*, *>> {
    /**
     * Orders pairs by the internalOrder of their first element. Throws ClassCastException if a
     * first element is not a DatasetDimensionMeta2.
     */
    override fun compare(o1: Pair<*, *>, o2: Pair<*, *>): Int {
        return compareValues((o1.first as DatasetDimensionMeta2).internalOrder, (o2.first as DatasetDimensionMeta2).internalOrder)
    }
}
