package app.sync5

import app.models.FactMeasurementValue
import app.models.MeasurementType2
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequestLocationAPIModel as V1Location
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactMeasurementValueAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.GeometryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.GeometryValuePropertiesAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.MultiPictureValueAPIModel

/**
 * A stored measurement value in the shape of the core's v1 request (the twin of networking's
 * Measurement.create, which builds the v2 one): pictures as file name and URL, geometries as
 * GeoJSON, every other value as text with its unit.
 */
fun toV1MeasurementValue(type: MeasurementType2, value: String, unit: Int?, fileId: String): FactMeasurementValueAPIModel =
    FactMeasurementValue.create(type, value, true, unit).toV1MeasurementValue(fileId)

fun FactMeasurementValue.toV1MeasurementValue(fileId: String): FactMeasurementValueAPIModel = when (this) {
    is FactMeasurementValue.FileValueModel,
    is FactMeasurementValue.VideoValueModel,
    is FactMeasurementValue.SignatureValueModel ->
        FactMeasurementValueAPIModel.FactMeasurementPictureValueAPIModel(value, fileId)
    is FactMeasurementValue.PictureValueModel ->
        FactMeasurementValueAPIModel.FactMeasurementPictureValueAPIModel(picture.name, picture.url ?: fileId)
    is FactMeasurementValue.MultiPictureValueModel ->
        FactMeasurementValueAPIModel.FactMeasurementMultiPictureValueAPIModel(pictures.map {
            MultiPictureValueAPIModel(it.id, it.url, it.name, it.comment, it.modifiedAt, it.createdAt)
        })
    is FactMeasurementValue.LocationValueModel ->
        FactMeasurementValueAPIModel.FactMeasurementGeometryValueAPIModel(
            geometry = GeometryAPIModel.PointGeometryValueAPIModel(
                coordinates = listOfNotNull(location.longitude, location.latitude, location.altitude),
                accuracies = listOfNotNull(horizontalAccuracy, verticalAccuracy)
            )
        )
    is FactMeasurementValue.GeoValueModel ->
        FactMeasurementValueAPIModel.FactMeasurementGeometryValueAPIModel(
            geometry = GeometryAPIModel.PolygonGeometryValueAPIModel(
                coordinates = listOf(points.map { listOfNotNull(it.longitude, it.latitude, it.altitude) }),
                accuracies = listOfNotNull(horizontalAccuracy, verticalAccuracy)
            ),
            properties = GeometryValuePropertiesAPIModel(area)
        )
    else -> FactMeasurementValueAPIModel.FactMeasurementSimpleValueAPIModel(value, valueUnitId?.toString())
}

/**
 * The store keeps a location as latitude, longitude, altitude (FactForSyncMapper reads it so); the
 * v1 request sends GeoJSON's order: longitude, latitude, altitude.
 */
fun SyncDataRequestLocationAPIModel.toV1Location() = V1Location(
    coordinates = listOf(coordinates.getOrNull(1), coordinates.getOrNull(0), coordinates.getOrNull(2)),
    horizontalAccuracy = horizontalAccuracy,
    verticalAccuracy = verticalAccuracy,
    validUntil = validUntil
)
