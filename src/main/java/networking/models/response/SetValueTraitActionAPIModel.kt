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
    override fun getIndex(): Int = id
    override fun getTarget(): String = trigger
    override fun getKey(): String = type
    /**
     * These Action getters return ids rather than counts or delays: getCount gives the source
     * trait id, and getDelay gives the target trait id.
     */
    override fun getCount(): Int = sourceTraitId
    override fun getDelay(): Int = targetTraitId
    override fun getLevel(): Int = trialId
}
