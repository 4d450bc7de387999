package app.facts

import app.models.UnitModel
import app.trial3.MeasurementUnit

/**
 * Renames unitId to id and deleted to isDeleted. All other fields are copied unchanged.
 */
fun MeasurementUnit.toScheduleItem(): UnitModel {
    return UnitModel(
        id = unitId,
        name = name,
        description = description,
        unitCategory = unitCategory,
        conversionFactor = conversionFactor,
        conversionOffset = conversionOffset,
        isDeleted = deleted,
        unitSystemId = unitSystemId,
    )
}
