package sync.trial

import app.models.MeasurementChoiceModel

/**
 * value arrives as text; "2.5" becomes 2.5, while non-numeric text throws NumberFormatException.
 */
fun SyncTrialMeasurementChoiceAPIModel.toMeasurementChoice() = MeasurementChoiceModel(
    id = id,
    name = name,
    value = value.toDouble(),
    fileName = fileName,
    fileURL = fileURL,
    isDeleted = isDeleted,
    parentMeasurementTypeID = measurementTypeId
)
