/*
 * Finds, for a set of treatments, which dimension each treatment fixes under which dataset
 * dimension meta. It joins treatment factors through their ddmlimitto rows to
 * datasetdimensionmeta, and maps the raw string rows into TreatmentDimensionModel objects.
 */
package com.belvania.fieldtrials.backend.db.dao

import com.j256.ormlite.support.ConnectionSource
import com.elberix.evrivel.quicktrialscore.models.TreatmentDimensionModel
import com.belvania.fieldtrials.backend.db.models.TreatmentFactor
import com.belvania.fieldtrials.utils.DatabaseUtils

class TreatmentFactorDao(connectionSource: ConnectionSource, clazz: Class<TreatmentFactor>) :
    BaseDao<TreatmentFactor?, Void?>(connectionSource, clazz) {
    fun getDatasetDimensionMetaIds(treatmentIds: List<String>): List<TreatmentDimensionModel> {
        // DISTINCT drops repeated triples when several factors of one treatment reach the same
        // meta and dimension, and one placeholder is generated per treatment id.
        val query =
            "SELECT DISTINCT\n" +
            "	datasetdimensionmeta._id, treatmentfactor.treatment_id, ddmlimitto.dimension_id\n" +
            "FROM\n" +
            "	treatmentfactor\n" +
            "	JOIN ddmlimitto ON ddmlimitto._id = treatmentfactor.ddmLimitTo_id\n" +
            "	JOIN datasetdimensionmeta ON datasetdimensionmeta._id = ddmLimitTo.datasetDimensionMeta_id\n" +
            "WHERE\n" +
            "	treatment_id in (" + DatabaseUtils.placeholders(treatmentIds.size) + ")"
        val rawResultSet =
            queryRaw(query, *treatmentIds.toTypedArray())
        // Columns map by position (meta id, treatment id, dimension id), and a null in any of them
        // throws at the !!.
        return rawResultSet.results.map { arr: Array<String?> ->
            TreatmentDimensionModel(
                arr[0]!!,
                arr[1]!!,
                arr[2]!!
            )
        }
    }
}
