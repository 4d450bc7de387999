/*
 * Holds a canopy trait action with only the shared fields; toTraitAction builds it for
 * StandardCanopy API actions and gives it type STANDARD_CANOPY. equals, hashCode and toString are
 * written by hand over its six properties.
 */
package app.trait.action

class LocalCanopyTraitActionModel(
    override val id: Int,
    override val type: TraitActionType,
    override val trigger: String,
    override val sourceBrameTorId: Int,
    override val targetBrameTorId: Int,
    override val trialId: Int,
) : TraitActionModel() {
    /**
     * Equal only when the other object is this class and all six properties match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocalCanopyTraitActionModel) return false
        return id == other.id &&
            type == other.type &&
            trigger == other.trigger &&
            sourceBrameTorId == other.sourceBrameTorId &&
            targetBrameTorId == other.targetBrameTorId &&
            trialId == other.trialId
    }

    /**
     * Uses the six properties that equals compares, multiplying by 31 at each step; for an Int,
     * trialId.hashCode() is trialId itself, so it agrees with the direct additions above.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + trigger.hashCode()
        result = 31 * result + sourceBrameTorId
        result = 31 * result + targetBrameTorId
        result = 31 * result + trialId.hashCode()
        return result
    }

    override fun toString(): String {
        return "LocalCanopyTraitActionModel(" +
            "id=$id, " +
            "type=$type, " +
            "trigger=$trigger, " +
            "sourceBrameTorId=$sourceBrameTorId, " +
            "targetBrameTorId=$targetBrameTorId, " +
            "trialId=$trialId" +
            ")"
    }
}
