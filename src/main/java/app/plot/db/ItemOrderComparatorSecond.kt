/*
 * Orders BrameTorModel items by internalOrder ascending, the same rule as ItemOrderComparator.
 */
package app.plot.db

import app.models.BrameTorModel

class ItemOrderComparatorSecond : Comparator<BrameTorModel> {
	override fun compare(o: BrameTorModel, o1: BrameTorModel): Int {
		return compareValues(o.internalOrder, o1.internalOrder)
	}
}
