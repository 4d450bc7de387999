/*
 * Removes attribute choice lists, and the choices in them, that hang off dimension metas unused by
 * the kept trials. It chains three subqueries: datasets of the kept trials, the dimension metas of
 * those datasets, and the choice list ids of attribute metas whose dimension meta is outside that
 * set. It deletes the matching choices first and then the lists.
 */
package com.belvania.fieldtrials.backend.db.dao

import com.j256.ormlite.support.ConnectionSource
import com.belvania.fieldtrials.backend.db.models.AttributeChoice
import com.belvania.fieldtrials.backend.db.models.AttributeChoiceList
import com.belvania.fieldtrials.backend.db.models.AttributeMeta
import com.belvania.fieldtrials.backend.db.models.Dataset
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta
import java.sql.SQLException

class AttributeChoiceListDao @Throws(SQLException::class) constructor(connectionSource: ConnectionSource, clazz: Class<AttributeChoiceList>) : BaseDao<AttributeChoiceList, String>(connectionSource, clazz),
    DeletableByTrialEntity {

    @Throws(SQLException::class)
    override fun deletePreservingTrials(trialIds: List<String>) {
        val datasetDao = getDao<BaseDao<Dataset, String>, Dataset>(Dataset::class.java)
        val datasetDimensionMetaDao = getDao<BaseDao<DatasetDimensionMeta, String>, DatasetDimensionMeta>(DatasetDimensionMeta::class.java)
        val attributeMetaDao = getDao<BaseDao<AttributeMeta, String>, AttributeMeta>(AttributeMeta::class.java)

        // These query builders are never run on their own; each is embedded as a subquery in the
        // next in or notIn clause, so the whole chain is evaluated inside the database.
        val trialDatasetIds = datasetDao.queryBuilder()
        trialDatasetIds.selectColumns("_id").where().`in`("trial_id", trialIds)
        val validDatasetDimensionMetaIds = datasetDimensionMetaDao.queryBuilder()
        validDatasetDimensionMetaIds.selectColumns("dimensionMeta_id").where().`in`("dataset_id", trialDatasetIds)
        val attributeChoiceListIdsForInvalidDimensionMetaIds = attributeMetaDao.queryBuilder()
        attributeChoiceListIdsForInvalidDimensionMetaIds.selectColumns("choiceList_id").where().notIn("dimensionMeta_id", validDatasetDimensionMetaIds)

        // Choices go first, so no choice is left pointing at a list that has been removed.
        val deleteBuilder = getDao<BaseDao<AttributeChoice, String>, AttributeChoice>(AttributeChoice::class.java).deleteBuilder()
        val whereClause = deleteBuilder.where()
        whereClause.`in`("choiceList_id", attributeChoiceListIdsForInvalidDimensionMetaIds)
        deleteBuilder.delete()

        val choiceListDeleteBuilder = this.deleteBuilder()
        // The same subquery is evaluated again; attribute metas are untouched by the delete above,
        // so it yields the same list ids.
        choiceListDeleteBuilder.where().`in`("_id", attributeChoiceListIdsForInvalidDimensionMetaIds)
        choiceListDeleteBuilder.delete()
    }
}
