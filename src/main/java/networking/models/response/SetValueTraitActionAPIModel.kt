/*
 * Serializable set-value trait action that is also an Action, so callers working with Action read
 * its decoded fields through Action's properties.
 */
package networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SetValueTraitActionAPIModel(
    val id: Int,
    val trigger: String,
    val type: String,
    @SerialName("source_trait_id") val sourceTraitId: Int,
    @SerialName("target_trait_id") val targetTraitId: Int,
    @SerialName("target_value")val targetValue: String,
    @SerialName("trial_id")val trialId: Int,
):Action() {
    /**
     * The overrides read the decoded fields: index is id, target is trigger, key is type, count
     * and delay are the source and target trait ids, and level is trialId.
     */
    override val index: Int get() = id
    override val target: String get() = trigger
    override val key: String get() = type
    override val count: Int get() = sourceTraitId
    override val delay: Int get() = targetTraitId
    override val level: Int get() = trialId
}
