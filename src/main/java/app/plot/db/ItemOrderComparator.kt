/*
 * Orders BrameTorModel items by internalOrder, with the smallest first.
 */
package app.plot.db

import app.models.BrameTorModel

class ItemOrderComparator : Comparator<BrameTorModel> {
	override fun compare(o: BrameTorModel, o1: BrameTorModel): Int {
		return compareValues(o.internalOrder, o1.internalOrder)
	}
}
