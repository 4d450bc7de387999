/*
 * Writes trait actions to one table, flattening each subtype into shared columns plus five
 * optional ones, and reads them back through toTrait. The type column holds the enum name, which
 * toTrait uses to pick the subtype again, so the two must agree. Rows are deleted per trial, for
 * the trials to keep, or all at once.
 */
package app.facts

import app.inappmessaging.storage.MetricsDao
import app.trait.action.AiCanopyTraitActionModel
import app.trait.action.CanopyType
import app.trait.action.LocalCanopyTraitActionModel
import app.trait.action.PlaySoundTraitActionModel
import app.trait.action.SetValueTraitActionModel
import app.trait.action.TraitActionModel
import app.trial3.TraitActionQueries

class TraitStore(private val queries: TraitActionQueries) : MetricsDao {

    override fun replaceAll(values: List<*>) {
        values as List<TraitActionModel>
        // The when below must assign all five optional vals on every branch, because Kotlin
        // requires them to be set before the insert reads them. A new subtype therefore needs its
        // own branch.
        values.forEach { trait ->

            val targetValue: String?
            val soundName: String?
            val canopyType: CanopyType?
            val model: String?
            val prompt: String?

            when (trait) {
                is SetValueTraitActionModel -> {
                    targetValue = trait.targetValue
                    soundName = null
                    canopyType = null
                    model = null
                    prompt = null
                }

                is PlaySoundTraitActionModel -> {
                    targetValue = trait.targetValue
                    soundName = trait.soundName
                    canopyType = null
                    model = null
                    prompt = null
                }

                is LocalCanopyTraitActionModel -> {
                    // Canopy actions store a CanopyType, but toTrait never reads it back and
                    // chooses the model from the type name.
                    canopyType = CanopyType.LOCAL_CANOPY
                    targetValue = null
                    soundName = null
                    model = null
                    prompt = null
                }

                is AiCanopyTraitActionModel -> {
                    canopyType = CanopyType.AI_CANOPY
                    model = trait.model
                    prompt = trait.prompt
                    targetValue = null
                    soundName = null
                }
            }


            // The arguments are positional, so they must follow insertTraitAction's parameter
            // order.
            queries.insertTraitAction(
                trait.id,
                trait.type.name,
                trait.trigger,
                targetValue,
                soundName,
                canopyType,
                model,
                prompt,
                trait.sourceBrameTorId,
                trait.targetBrameTorId,
                trait.trialId
            )
        }
    }

    override fun clear() = queries.deleteAll()

    /** Every trial's actions. */
    override fun getAll(): List<TraitActionModel> = queries.getAll().executeAsList().map { it.toTrait() }

    override fun listMetricsById(trialId: Int): List<TraitActionModel> =
        queries.getActionsForTrial(trialId).executeAsList().map { it.toTrait() }

    override fun acceptAll(trialIdsToKeep: Collection<*>) {
        trialIdsToKeep as Collection<Int>
        if (trialIdsToKeep.isEmpty()) {
            // An empty set makes one call; otherwise the ids go in chunks of at most 500.
            queries.deleteForTrials(trialIdsToKeep)
        } else {
            trialIdsToKeep.chunked(500).forEach { chunk ->
                queries.deleteForTrials(chunk)
            }
        }
    }

    override fun deleteByTrialIds(trialIds: List<Int>) {
        queries.deleteInTrials(trialIds)
    }
}
