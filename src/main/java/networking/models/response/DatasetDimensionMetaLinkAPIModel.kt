/*
 * Holds one dimension link of a dataset, with snake_case JSON keys mapped to Kotlin properties.
 */
package networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialization identifies this type by the class-level serial name, not its Kotlin package.
 */
@Serializable
@SerialName("com.example.evrivel.quicktrialscore.networking.models.response.DatasetDimensionMetaLinkAPIModel")
data class DatasetDimensionMetaLinkAPIModel(
    @SerialName("id") val id: Int,
    @SerialName("dimension_id") val dimensionId: String,
    @SerialName("optional") val isOptional: Boolean,
    @SerialName("name_override") val nameOverride: String
)
