package app.trait.action

/**
 * A trait action of a trial (written from its subclasses and app/facts/TraitStore): when the source measurement
 * is entered (trigger), something happens to the target measurement (set a value, play a sound, compute a
 * canopy cover).
 */
sealed class TraitActionModel {
    abstract val id: Int
    abstract val type: TraitActionType
    abstract val trigger: String
    abstract val sourceBrameTorId: Int
    abstract val targetBrameTorId: Int
    abstract val trialId: Int
}
