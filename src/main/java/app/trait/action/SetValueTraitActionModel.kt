/*
 * Holds a set-value trait action: the shared action fields plus a target value string, built by
 * toTraitAction from a SetValueTraitActionAPIModel with type SET_VALUE.
 */
package app.trait.action

class SetValueTraitActionModel(
    override val id: Int,
    override val type: TraitActionType,
    override val trigger: String,
    override val sourceBrameTorId: Int,
    override val targetBrameTorId: Int,
    override val trialId: Int,
    val targetValue: String,
) : TraitActionModel() {
    /**
     * Matches only another SetValueTraitActionModel whose seven properties are all equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SetValueTraitActionModel) return false
        return id == other.id &&
            type == other.type &&
            trigger == other.trigger &&
            sourceBrameTorId == other.sourceBrameTorId &&
            targetBrameTorId == other.targetBrameTorId &&
            trialId == other.trialId &&
            targetValue == other.targetValue
    }

    /**
     * Combines the seven compared properties using the 31 multiplier; trialId.hashCode() is just
     * trialId, so it agrees with the plain Int additions.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + trigger.hashCode()
        result = 31 * result + sourceBrameTorId
        result = 31 * result + targetBrameTorId
        result = 31 * result + trialId.hashCode()
        result = 31 * result + targetValue.hashCode()
        return result
    }

    /**
     * Lists all seven properties under the class name.
     */
    override fun toString(): String {
        return "SetValueTraitActionModel(" +
            "id=$id, " +
            "type=$type, " +
            "trigger=$trigger, " +
            "sourceBrameTorId=$sourceBrameTorId, " +
            "targetBrameTorId=$targetBrameTorId, " +
            "trialId=$trialId, " +
            "targetValue=$targetValue" +
            ")"
    }
}
