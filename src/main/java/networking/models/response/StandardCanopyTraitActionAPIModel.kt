package networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Action's getters are filled from trait fields: getCount returns the source trait id and getDelay
 * the target trait id, not counts or delays.
 */
@Serializable
data class StandardCanopyTraitActionAPIModel(
    @SerialName("id")
    val id: Int,
    @SerialName("trigger")
    val trigger: String,
    @SerialName("type")
    val type: String,
    @SerialName("source_trait_id")
    val sourceTraitId: Int,
    @SerialName("target_trait_id")
    val targetTraitId: Int,
    @SerialName("trial_id")
    val trialId: Int
) : Action() {
    override fun getIndex() = id

    override fun getCount() = sourceTraitId

    override fun getDelay() = targetTraitId

    override fun getLevel() = trialId

    override fun getTarget() = trigger

    override fun getKey() = type
}
