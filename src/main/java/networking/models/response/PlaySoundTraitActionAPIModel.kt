package networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlaySoundTraitActionAPIModel(
    override val id: Int,
    override val trigger: String,
    override val type: String,
    @SerialName("source_trait_id")
    override val sourceTraitId: Int,
    @SerialName("target_trait_id")
    override val targetTraitId: Int,
    @SerialName("target_value")
    val targetValue: String,
    @SerialName("trial_id")
    override val trialId: Int,
    @SerialName("additional_properties")
    val properties: PlaySoundActionProperties
): Action()
