package app.models

import app.syncdata.SyncDataMeasurementChoiceApiModel

/**
 * Turns id and measurementTypeId into Int and value into Double, so callers get numeric fields.
 */
fun SyncDataMeasurementChoiceApiModel.toMeasurementChoiceModel(): MeasurementChoiceModel {
    return MeasurementChoiceModel(
        id = this.id.toInt(),
        name = this.name,
        value = this.value.toDouble(),
        filename = this.filename,
        fileUrl = this.fileUrl,
        isDeleted = this.isDeleted,
        measurementTypeId = this.measurementTypeId.toInt(),
    )
}
