/*
 * Prunes treatments down to those of the kept trials, together with their factors. It collects the
 * ids of treatments matching the trial ids, deletes factors that point at any other treatment, and
 * then deletes the other treatments themselves.
 */
package app.db.dao

import com.j256.ormlite.support.ConnectionSource
import com.belvania.fieldtrials.backend.db.models.Treatment
import com.belvania.fieldtrials.backend.db.models.TreatmentFactor

internal class TreatmentDao(connectionSource: ConnectionSource, clazz: Class<Treatment>) : BaseDao<Treatment, String>(connectionSource, clazz), Pruner {

    override fun prune(trialIds: List<String>) {

        val prunableTreatments = queryBuilder().selectColumns("trial_id").where().`in`("trial_id", trialIds).query()
        val prunableTreatmentIds = prunableTreatments.map { it.id } // IDs of treatments to keep
        val treatmentFactorDao = daoFor<TreatmentFactorDao, TreatmentFactor>(TreatmentFactor::class.java)

        // Delete treatment factors that do not belong to the kept treatments
        val deleteTreatmentFactorsBuilder = treatmentFactorDao.deleteBuilder()
        // Factors go before treatments, so no factor is left pointing at a deleted treatment row.
        deleteTreatmentFactorsBuilder.where().notIn("treatment_id", prunableTreatmentIds)
        deleteTreatmentFactorsBuilder.delete()

        // Delete treatments
        val deleteTreatmentsBuilder = deleteBuilder()
        deleteTreatmentsBuilder.where().notIn("_id", prunableTreatmentIds)
        deleteTreatmentsBuilder.delete()

    }

}
