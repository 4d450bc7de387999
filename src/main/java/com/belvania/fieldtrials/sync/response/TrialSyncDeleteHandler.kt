package com.belvania.fieldtrials.sync.response

import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitManager
import com.belvania.fieldtrials.trial.TrialHandler
import com.belvania.fieldtrials.utils.Dao

import kotlinx.coroutines.runBlocking

/**
 * Deletes all data from trials not in trialsToKeep.
 * Invalidates derived traits affected by deleted measurement metas,
 * then delegates to TrialHandler for bulk deletion.
 */
class TrialSyncDeleteHandler(
    private val trialHandler: TrialHandler,
    private val derivedTraitManager: DerivedTraitManager,
) : SyncDeleteHandler {
    override fun delete(trialsToKeep: List<String>) {
        // Invalidate derived traits for measurement metas that will be deleted
        val metasToDelete =
            Dao.mm.queryBuilder()
                .where()
                .notIn("dataset_id", Dao.dataset.getIdByTrials(trialsToKeep))
                .query()
        // Ids are read before deleteOldData removes these metas, or they could not be invalidated.
        val affectedMetaIds = metasToDelete.map { it.id }
        // Skips the blocking coroutine call when no metas match.
        if (affectedMetaIds.isNotEmpty()) {
            // Blocks this thread until invalidation completes, so it finishes before any rows are
            // deleted.
            runBlocking {
                derivedTraitManager.invalidateUpdatedMeasurementMetas(affectedMetaIds)
            }
        }

        trialHandler.deleteOldData(trialsToKeep)
    }
}
