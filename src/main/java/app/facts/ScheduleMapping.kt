package app.facts

import app.models.UnitModel
import app.trial3.MeasurementUnit

/**
 * Renames unitId to id, name to sourceName and unitSystemId to measurementUnitSystemId. All other
 * fields are copied unchanged.
 */
fun MeasurementUnit.toScheduleItem(): UnitModel {
    return UnitModel(
        id = unitId,
        sourceName = name,
        sourceDescription = description,
        unitCategory = unitCategory,
        conversionFactor = conversionFactor,
        conversionOffset = conversionOffset,
        isDeleted = isDeleted,
        measurementUnitSystemId = unitSystemId,
    )
}
