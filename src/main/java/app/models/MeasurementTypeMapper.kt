/*
 * Converts sync-data measurement types to the app model, renaming rating to isRating.
 */
package app.models

import app.syncdata.SyncDataMeasurementType

fun SyncDataMeasurementType.toMeasurementTypeModel(): MeasurementTypeModel =
    MeasurementTypeModel(
        id = id.toInt(),
        name = name,
        isRating = rating,
    )
