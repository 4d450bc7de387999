package app.models

import networking.models.response.UnitDto

/**
 * Copies fields one to one, narrowing unitSystemId with toInt() to the model's Int.
 */
fun UnitDto.toUnitModel(): UnitModel {
    return UnitModel(
        id = this.id,
        name = this.name,
        description = this.description,
        unitCategory = this.unitCategory,
        conversionFactor = this.conversionFactor,
        conversionOffset = this.conversionOffset,
        isDeleted = this.isDeleted,
        unitSystemId = this.unitSystemId.toInt(),
    )
}
