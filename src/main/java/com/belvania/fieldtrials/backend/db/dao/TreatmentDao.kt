/*
 * Trims treatments to the given trials. It gathers the ids of treatments belonging to those
 * trials, deletes treatment factors pointing at any other treatment, then deletes those
 * treatments. getUniqueTreatmentsForPlots returns distinct, non-disabled treatments among the
 * given ids.
 */
package com.belvania.fieldtrials.backend.db.dao

import com.j256.ormlite.support.ConnectionSource
import com.belvania.fieldtrials.backend.db.models.Treatment
import com.belvania.fieldtrials.backend.db.models.TreatmentFactor
import java.sql.SQLException

class TreatmentDao @Throws(SQLException::class) constructor(connectionSource: ConnectionSource, clazz: Class<Treatment>) :
    BaseDao<Treatment, String>(connectionSource, clazz), DeletableByTrialEntity {

    @Throws(SQLException::class)
    override fun deletePreservingTrials(trialIds: List<String>) {
        val invalidTreatmentIds = queryBuilder().selectColumns("trial_id").where().`in`("trial_id", trialIds)
            .query()
            .map { it.id }

        // Factors go first, so none is left referring to a treatment deleted below.
        val factorDeleteBuilder = getDao<BaseDao<TreatmentFactor, String>, TreatmentFactor>(TreatmentFactor::class.java).deleteBuilder()
        val factorWhereClause = factorDeleteBuilder.where()
        factorWhereClause.notIn("treatment_id", invalidTreatmentIds)
        factorDeleteBuilder.delete()


        val updateBuilder = this.deleteBuilder()
        updateBuilder.where().notIn("_id", invalidTreatmentIds)
        updateBuilder.delete()
    }

    fun getUniqueTreatmentsForPlots(treatmentIds: List<String>): List<Treatment> {
        // ne("disabled", true) also drops rows whose disabled is NULL, since the comparison is not
        // true for them in SQL.
        return queryBuilder().distinct().where().`in`("_id", treatmentIds).and().ne("disabled", true).query()
    }
}
