/*
 * Sorts OverviewVisitModel items ascending by their order field; compareValues puts a null order
 * first.
 */
package app.trial4

import app.models.OverviewVisitModel

internal class ValueComparator : Comparator<OverviewVisitModel> {
    override fun compare(first: OverviewVisitModel, second: OverviewVisitModel): Int {
        return compareValues(first.order, second.order)
    }
}
