/*
 * Orders DimensionModel instances ascending by name via compareValues; a null name sorts first.
 */
package app.trial4

import app.models.DimensionModel

class NameComparator : Comparator<DimensionModel> {
    override fun compare(l: DimensionModel, r: DimensionModel): Int {
        return compareValues(l.name, r.name)
    }
}
