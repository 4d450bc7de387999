/*
 * Decodes a JSON action record, mapping its snake_case keys through SerialName, and exposes the
 * decoded fields through the properties it inherits from Action.
 */
package networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AICanopyTraitActionAPIModel(
    val id: Int,
    val trigger: String,
    val type: String,
    @SerialName("source_trait_id") val sourceTraitId: Int,
    @SerialName("target_trait_id") val targetTraitId: Int,
    @SerialName("trial_id") val trialId: Int,
    @SerialName("additional_properties") val properties: AICanopyAnalysisActionPropertiesAPIModel
) : Action() {
    /**
     * Each override is a getter that reads a constructor field, so it always matches the decoded
     * data; for example, count returns sourceTraitId.
     */
    override val index: Int get() = id
    override val target: String get() = trigger
    override val key: String get() = type
    override val count: Int get() = sourceTraitId
    override val delay: Int get() = targetTraitId
    override val level: Int get() = trialId
}
