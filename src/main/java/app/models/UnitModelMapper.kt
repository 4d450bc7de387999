package app.models

import com.elberix.evrivel.quicktrialscore.networking.models.response.UnitAPIModel

/**
 * Copies fields one to one, narrowing unitSystemId with toInt() to the model's Int; the model (and
 * its NOT NULL column) has no place for a unit without a unit system.
 */
fun UnitAPIModel.toUnitModel(): UnitModel {
    return UnitModel(
        id = this.id,
        name = this.name,
        description = this.description,
        unitCategory = this.unitCategory,
        conversionFactor = this.conversionFactor,
        conversionOffset = this.conversionOffset,
        isDeleted = this.isDeleted,
        unitSystemId = this.unitSystemId!!.toInt(),
    )
}
