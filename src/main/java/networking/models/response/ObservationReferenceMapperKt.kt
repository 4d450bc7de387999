/*
 * Converts the serialized observation reference into the app's domain model by copying its three
 * codes unchanged.
 */
package networking.models.response

internal fun AbstractSyntaxTreeObservationReferenceAPIModel.toDomainModel() = app.models.ObservationReferenceModel(
    brameTorCode = this.brameTorCode,
    datasetCode = this.datasetCode,
    scheduledVisitCode = this.scheduledVisitCode,
)
