/*
 * Turns a stored measurement value into the shape the sync request uploads, with one when over the
 * value's subtype choosing that shape. File, video and signature values carry fileId, pictures,
 * point locations and polygons get their own models, and any other subtype falls back to a plain
 * text value with its unit id as text.
 */
package networking.models.response

import app.models.FactMeasurementValue

/**
 * A stored measurement value as the sync request sends it (the reverse of
 * FactAttributeDto.toFactMeasurementModel): file-backed values go with their file name and the
 * file's id or URL, pictures and geometries in their own shapes, every other value as text with
 * its unit.
 */
object Measurement {
    /**
     * fileId is read only by the file, video and signature branch. In the location branches a null
     * altitude or accuracy is dropped from its list, so a point may have two or three coordinates,
     * longitude first.
     */
    fun create(value: FactMeasurementValue, fileId: String): FactMeasurementValueAPIModel = when (value) {
        is FactMeasurementValue.FileValueModel,
        is FactMeasurementValue.VideoValueModel,
        is FactMeasurementValue.SignatureValueModel ->
            FactMeasurementValueAPIModel.FactMeasurementWithFileValueAPIModel(value.value, fileId)
        is FactMeasurementValue.PictureValueModel ->
            FactMeasurementValueAPIModel.FactMeasurementSinglePictureValueAPIModel(
                SinglePictureValueAPIModel(value.picture.name, value.picture.url)
            )
        is FactMeasurementValue.MultiPictureValueModel ->
            FactMeasurementValueAPIModel.FactMeasurementMultiPictureValueAPIModel(value.pictures.map {
                // Pictures map one to one, so an empty picture list uploads as an empty
                // multi-picture value.
                MultiPictureValueAPIModel(it.id, it.url, it.name, it.comment, it.modifiedAt, it.createdAt)
            })
        is FactMeasurementValue.LocationValueModel ->
            FactMeasurementValueAPIModel.FactMeasurementGeometryValueAPIModel(
                geometry = GeometryAPIModel.PointGeometryValueAPIModel(
                    coordinates = listOfNotNull(value.location.longitude, value.location.latitude, value.location.altitude),
                    accuracies = listOfNotNull(value.horizontalAccuracy, value.verticalAccuracy)
                )
            )
        is FactMeasurementValue.GeoValueModel ->
            FactMeasurementValueAPIModel.FactMeasurementGeometryValueAPIModel(
                geometry = GeometryAPIModel.PolygonGeometryValueAPIModel(
                    coordinates = listOf(value.points.map { listOfNotNull(it.longitude, it.latitude, it.altitude) }),
                    accuracies = listOfNotNull(value.horizontalAccuracy, value.verticalAccuracy)
                ),
                properties = GeometryValuePropertiesAPIModel(value.area)
            )
        else -> FactMeasurementValueAPIModel.FactMeasurementSimpleValueAPIModel(value.value, value.valueUnitId?.toString())
    }
}
