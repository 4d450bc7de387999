/*
 * Models the forms a measurement value takes in API payloads as a sealed, serializable hierarchy:
 * a plain value with a unit, one picture, several pictures, or a geometry feature.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
sealed class FactMeasurementValueAPIModel {
    @Serializable
    data class FactMeasurementSimpleValueAPIModel(
        val value: String?,
        val unitId: String?
    ) : FactMeasurementValueAPIModel()

    @Serializable
    data class FactMeasurementMultiPictureValueAPIModel(
        val value: List<MultiPictureValueAPIModel>
    ) : FactMeasurementValueAPIModel()

    @Serializable
    data class FactMeasurementPictureValueAPIModel(
        val fileName: String?,
        val fileURL: String
    ) : FactMeasurementValueAPIModel()

    @Serializable
    data class FactMeasurementGeometryValueAPIModel(
        @EncodeDefault
        val type: String = "Feature",
        @Serializable(with = GeometrySerializer::class)
        val geometry: GeometryAPIModel,
        val properties: GeometryValuePropertiesAPIModel? = null
    ) : FactMeasurementValueAPIModel()
}
