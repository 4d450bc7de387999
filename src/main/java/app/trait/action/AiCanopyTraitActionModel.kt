/*
 * Holds an AI canopy trait action, which toTraitAction builds from an AICanopyTraitActionAPIModel.
 * It adds a model name and a prompt to the shared action fields. Equality, hashing and the text
 * form are written by hand over all eight properties.
 */
package app.trait.action

class AiCanopyTraitActionModel(
    override val id: Int,
    override val type: TraitActionType,
    override val trigger: String,
    override val sourceBrameTorId: Int,
    override val targetBrameTorId: Int,
    override val trialId: Int,
    val model: String,
    val prompt: String,
) : TraitActionModel() {
    /**
     * Equal only to another AiCanopyTraitActionModel whose eight properties all match; the
     * identity check returns true for the same instance before any comparison.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AiCanopyTraitActionModel) return false
        return id == other.id &&
            type == other.type &&
            trigger == other.trigger &&
            sourceBrameTorId == other.sourceBrameTorId &&
            targetBrameTorId == other.targetBrameTorId &&
            trialId == other.trialId &&
            model == other.model &&
            prompt == other.prompt
    }

    /**
     * Folds in the same properties that equals compares, multiplying by 31 before each addition,
     * so equal objects hash alike; Int fields are added as their own values.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + trigger.hashCode()
        result = 31 * result + sourceBrameTorId
        result = 31 * result + targetBrameTorId
        result = 31 * result + trialId
        result = 31 * result + model.hashCode()
        result = 31 * result + prompt.hashCode()
        return result
    }

    override fun toString(): String {
        return "AICanopyTraitActionModel(" +
            "id=$id, " +
            "type=$type, " +
            "trigger=$trigger, " +
            "sourceBrameTorId=$sourceBrameTorId, " +
            "targetBrameTorId=$targetBrameTorId, " +
            "trialId=$trialId, " +
            "model=$model, " +
            "prompt=$prompt" +
            ")"
    }
}
