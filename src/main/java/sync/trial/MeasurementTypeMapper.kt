/*
 * Maps a decoded measurement type into the app model.
 */
package sync.trial

import app.models.MeasurementTypeModel

/**
 * Positional arguments must follow MeasurementTypeModel's parameter order.
 */
fun SyncTrialMeasurementTypeAPIModel.toMeasurementType(): MeasurementTypeModel =
    MeasurementTypeModel(
        id,
        name,
        isRating
    )
