/*
 * Converts a networking Action into the matching app trait action model, with one branch per API
 * subtype. Each branch sets the TraitActionType itself instead of reading it from the response.
 * Each branch copies the same five shared fields, then adds the properties of its subtype.
 */
package app.trait.action

import networking.models.response.AICanopyTraitActionAPIModel
import networking.models.response.Action
import networking.models.response.PlaySoundTraitActionAPIModel
import networking.models.response.SetValueTraitActionAPIModel
import networking.models.response.StandardCanopyTraitActionAPIModel

fun Action.toTraitAction(): TraitActionModel {
    // This when is used as an expression with no else, so it must be exhaustive; adding a new
    // Action subtype stops compilation until a branch is added here.
    return when (this) {
        is SetValueTraitActionAPIModel -> {
            // In every branch, index maps to id, target to trigger, count to sourceBrameTorId,
            // delay to targetBrameTorId and level to trialId.
            SetValueTraitActionModel(
                id = index,
                type = TraitActionType.SET_VALUE,
                trigger = target,
                sourceBrameTorId = count,
                targetBrameTorId = delay,
                trialId = level,
                targetValue = targetValue,
            )
        }
        is PlaySoundTraitActionAPIModel -> {
            PlaySoundTraitActionModel(
                id = index,
                type = TraitActionType.PLAY_SOUND,
                trigger = target,
                sourceBrameTorId = count,
                targetBrameTorId = delay,
                trialId = level,
                targetValue = targetValue,
                soundName = properties.soundName,
            )
        }
        is StandardCanopyTraitActionAPIModel -> {
            LocalCanopyTraitActionModel(
                id = index,
                type = TraitActionType.STANDARD_CANOPY,
                trigger = target,
                sourceBrameTorId = count,
                targetBrameTorId = delay,
                trialId = level,
            )
        }
        is AICanopyTraitActionAPIModel -> {
            AiCanopyTraitActionModel(
                id = index,
                type = TraitActionType.AI_CANOPY,
                trigger = target,
                sourceBrameTorId = count,
                targetBrameTorId = delay,
                trialId = level,
                model = properties.model,
                prompt = properties.prompt,
            )
        }
    }
}
