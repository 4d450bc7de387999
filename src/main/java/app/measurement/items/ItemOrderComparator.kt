package app.measurement.items

import app.models.DatasetDimensionMetaModel

@Suppress("AnonymousObjectCanBeRemoved")
class ItemOrderComparator : Comparator<Pair<*, *>> {
    /**
     * Orders pairs by the internalOrder of their first element. Throws ClassCastException if a
     * first element is not a DatasetDimensionMetaModel.
     */
    override fun compare(o1: Pair<*, *>, o2: Pair<*, *>): Int {
        return compareValues((o1.first as DatasetDimensionMetaModel).internalOrder, (o2.first as DatasetDimensionMetaModel).internalOrder)
    }
}
