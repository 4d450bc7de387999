/*
 * Declares the read-only lookups over trial metadata: dimension metas, per-dataset dimension
 * metas, attribute metas, BrameTor models, datasets, trials and scheduled visits. Callers move
 * between them by dataset id, by BrameTor model, or by a code paired with a trial id, and can
 * resolve a trial id from a dataset id or BrameTor model before a code lookup.
 */
package com.elberix.evrivel.quicktrialscore.dataProvider

import com.elberix.evrivel.quicktrialscore.models.AttributeMetaModel
import com.elberix.evrivel.quicktrialscore.models.DatasetDimensionMetaModel
import com.elberix.evrivel.quicktrialscore.models.DatasetModel
import com.elberix.evrivel.quicktrialscore.models.DimensionMetaModel
import com.elberix.evrivel.quicktrialscore.models.BrameTorModel
import com.elberix.evrivel.quicktrialscore.models.ScheduledVisitModel

/**
 * Read access to trial metadata. Lookups by id or code return null for an unknown id or code.
 */
interface TrialDataProvider {
    fun getDimensionMetas(): Collection<DimensionMetaModel>
    /**
     * Returns plain integer indices rather than models, unlike the neighbouring dataset lookups.
     */
    fun getDimensionIndicesForDatasetId(datasetId: String): Collection<Int>
    fun getDimensionMetasForDatasetId(datasetId: String): Collection<DimensionMetaModel>
    fun getNonPlotDatasetDimensionMetasForDatasetId(datasetId: String): Collection<DatasetDimensionMetaModel>
    fun getDatasetDimensionMetasForDatasetId(datasetId: String): Collection<DatasetDimensionMetaModel>
    fun getAttributeMeta(dimensionMetaId: String, attributeMetaCode: String): AttributeMetaModel?
    fun getDataset(brameTor: BrameTorModel): DatasetModel?

    fun getMeasurementMetas(): Collection<BrameTorModel>
    fun getAllNonDerivedTraitReferencedBrameTorIds(brameTor: BrameTorModel): Collection<String>
    /**
     * A code alone does not select a BrameTor; the trial id must be given alongside it.
     */
    fun getBrameTorByCode(code: String, trialId: String): BrameTorModel?

    fun getDatasetByCode(code: String, trialId: String): DatasetModel?
    fun getPlotDatasetForTrial(trialId: String): DatasetModel?
    fun getTrialId(datasetId: String): String?
    fun getTrialId(brameTor: BrameTorModel): String?

    fun getScheduledVisitByCode(code: String, trialId: String): ScheduledVisitModel?
    fun getScheduledVisitIdsForBrameTor(brameTor: BrameTorModel): Collection<String>
}
