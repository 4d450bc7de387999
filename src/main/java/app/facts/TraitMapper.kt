/*
 * Turns a stored TraitAction2 row into the TraitActionModel subtype named by its type string. It
 * copies the shared ids, trigger and trial, and adds the fields that subtype needs.
 */
package app.facts

import app.trait.action.AiCanopyTraitActionModel
import app.trait.action.LocalCanopyTraitActionModel
import app.trait.action.PlaySoundTraitActionModel
import app.trait.action.SetValueTraitActionModel
import app.trait.action.TraitActionModel
import app.trait.action.TraitActionType
import app.trial3.TraitAction2

fun TraitAction2.toTrait(): TraitActionModel {
    // The type strings match the TraitActionType names that TraitStore writes, and
    // "STANDARD_CANOPY" builds a LocalCanopyTraitActionModel. The subtype is chosen from the type
    // alone. Columns read with !! must be set for that type: a "SET_VALUE" row with a null
    // targetMeasurementValue throws NullPointerException.
    return when (type) {
        "PLAY_SOUND" -> PlaySoundTraitActionModel(
            id = traitId,
            type = TraitActionType.PLAY_SOUND,
            sourceBrameTorId = sourceBrameTorId,
            targetBrameTorId = targetBrameTorId,
            targetValue = targetMeasurementValue!!,
            soundName = soundName!!,
            trialId = trialId,
            trigger = trigger,
        )

        "STANDARD_CANOPY" -> LocalCanopyTraitActionModel(
            id = traitId,
            type = TraitActionType.STANDARD_CANOPY,
            sourceBrameTorId = sourceBrameTorId,
            targetBrameTorId = targetBrameTorId,
            trialId = trialId,
            trigger = trigger,
        )

        "SET_VALUE" -> SetValueTraitActionModel(
            id = traitId,
            type = TraitActionType.SET_VALUE,
            sourceBrameTorId = sourceBrameTorId,
            targetBrameTorId = targetBrameTorId,
            targetValue = targetMeasurementValue!!,
            trialId = trialId,
            trigger = trigger,
        )

        "AI_CANOPY" -> AiCanopyTraitActionModel(
            id = traitId,
            type = TraitActionType.AI_CANOPY,
            sourceBrameTorId = sourceBrameTorId,
            targetBrameTorId = targetBrameTorId,
            model = model!!,
            prompt = prompt!!,
            trialId = trialId,
            trigger = trigger,
        )

        // Safety for unknown action types
        else -> throw IllegalArgumentException("Unknown trait action type: $type")
    }
}
