/*
 * Decodes two required string fields from the JSON keys "ai_model" and "prompt".
 */
package networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails when either key is missing.
 */
@Serializable
data class AICanopyAnalysisActionPropertiesAPIModel(
    @SerialName("ai_model")
    val model: String,
    @SerialName("prompt")
    val prompt: String
)
