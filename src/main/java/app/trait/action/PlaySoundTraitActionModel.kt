/*
 * Holds a play-sound trait action: the shared action fields plus a target value and a sound name,
 * filled by toTraitAction from a PlaySoundTraitActionAPIModel. Equality, hashing and the text form
 * cover all eight properties.
 */
package app.trait.action

class PlaySoundTraitActionModel(
    override val id: Int,
    override val type: TraitActionType,
    override val trigger: String,
    override val sourceBrameTorId: Int,
    override val targetBrameTorId: Int,
    override val trialId: Int,
    val targetValue: String,
    val soundName: String,
) : TraitActionModel() {
    /**
     * Equal only when the other object is a PlaySoundTraitActionModel and every one of its eight
     * properties matches.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PlaySoundTraitActionModel) return false
        return id == other.id &&
            type == other.type &&
            trigger == other.trigger &&
            sourceBrameTorId == other.sourceBrameTorId &&
            targetBrameTorId == other.targetBrameTorId &&
            trialId == other.trialId &&
            targetValue == other.targetValue &&
            soundName == other.soundName
    }

    /**
     * Builds the hash from the properties that equals uses, so equal objects get equal hashes; for
     * example, with id 2 the second step gives 62 plus the hash of type.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + trigger.hashCode()
        result = 31 * result + sourceBrameTorId
        result = 31 * result + targetBrameTorId
        result = 31 * result + trialId
        result = 31 * result + targetValue.hashCode()
        result = 31 * result + soundName.hashCode()
        return result
    }

    override fun toString(): String {
        return "PlaySoundTraitActionModel(" +
            "id=$id, " +
            "type=$type, " +
            "trigger=$trigger, " +
            "sourceBrameTorId=$sourceBrameTorId, " +
            "targetBrameTorId=$targetBrameTorId, " +
            "trialId=$trialId, " +
            "targetValue=$targetValue, " +
            "soundName=$soundName" +
            ")"
    }
}
