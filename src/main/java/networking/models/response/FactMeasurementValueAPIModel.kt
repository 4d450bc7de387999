package networking.models.response

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * API model for Fact Measurement value.
 */
@Serializable
@SerialName("com.elberix.evrivel.quicktrialscore.networking.models.response.FactMeasurementValueAPIModel")
sealed class FactMeasurementValueAPIModel {

    /**
     * API model for simple Fact Measurement value.
     */
    @Serializable
    @SerialName("com.elberix.evrivel.quicktrialscore.networking.models.response.FactMeasurementValueAPIModel.FactMeasurementSimpleValueAPIModel")
    data class FactMeasurementSimpleValueAPIModel(
        val value: String?,
        val unitId: String?
    ) : FactMeasurementValueAPIModel()

    /**
     * API model for one single picture Fact Measurement value.
     */
    @Serializable
    @SerialName("com.elberix.evrivel.quicktrialscore.networking.models.response.FactMeasurementValueAPIModel.FactMeasurementSinglePictureValueAPIModel")
    data class FactMeasurementSinglePictureValueAPIModel(
        val value: SinglePictureValueAPIModel
    ) : FactMeasurementValueAPIModel()

    /**
     * API model for multiple pictures Fact Measurement value.
     */
    @Serializable
    @SerialName("com.elberix.evrivel.quicktrialscore.networking.models.response.FactMeasurementValueAPIModel.FactMeasurementMultiPictureValueAPIModel")
    data class FactMeasurementMultiPictureValueAPIModel(
        val value: List<MultiPictureValueAPIModel>
    ) : FactMeasurementValueAPIModel()

    /**
     * API model for file Fact Measurement value.
     */
    @Serializable
    @SerialName("com.elberix.evrivel.quicktrialscore.networking.models.response.FactMeasurementValueAPIModel.FactMeasurementWithFileValueAPIModel")
    data class FactMeasurementWithFileValueAPIModel(
        val fileName: String?,
        val fileURL: String
    ) : FactMeasurementValueAPIModel()

    /**
     * API model for geometry Fact Measurement value.
     */
    @OptIn(ExperimentalSerializationApi::class)
    @Serializable
    @SerialName("com.elberix.evrivel.quicktrialscore.networking.models.response.FactMeasurementValueAPIModel.FactMeasurementGeometryValueAPIModel")
    data class FactMeasurementGeometryValueAPIModel(
        // Always written, even when it holds the default.
        @EncodeDefault
        val type: String = "Feature",
        @Serializable(with = GeometryPolymorphicSerializer::class)
        val geometry: GeometryAPIModel,
        val properties: GeometryValuePropertiesAPIModel? = null
    ) : FactMeasurementValueAPIModel()
}
