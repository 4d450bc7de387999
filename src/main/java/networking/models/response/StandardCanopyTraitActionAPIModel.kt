/*
 * Decodes a trait action from JSON and exposes it as an Action.
 */
package networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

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
    /**
     * Getters map decoded fields onto Action: id to index, source trait to count, target trait to
     * delay, trial to level, trigger to target, type to key.
     */
    override val index get() = id

    override val count get() = sourceTraitId

    override val delay get() = targetTraitId

    override val level get() = trialId

    override val target get() = trigger

    override val key get() = type
}
