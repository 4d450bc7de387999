package networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when additional_properties is absent, because properties is non-null and has no
 * default.
 */
@Serializable
data class AICanopyTraitActionAPIModel(
    override val id: Int,
    override val trigger: String,
    override val type: String,
    @SerialName("source_trait_id") override val sourceTraitId: Int,
    @SerialName("target_trait_id") override val targetTraitId: Int,
    @SerialName("trial_id") override val trialId: Int,
    @SerialName("additional_properties") val properties: AICanopyAnalysisActionPropertiesAPIModel
) : Action()
