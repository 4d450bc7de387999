/*
 * Rebuilds derived-trait state for one trial after sync by passing the trial's lists to the
 * derived-trait manager. The measurement metas' ids are invalidated first. Formulas are then
 * parsed and tables created from the datasets, scheduled visits, observations, dimension metas,
 * attribute metas and dataset dimension metas. The two manager calls are sequential suspend calls,
 * so the parse step starts only after invalidation returns.
 */
package com.belvania.fieldtrials.mvvm.repository

import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitManager
import com.elberix.evrivel.quicktrialscore.models.AttributeMetaModel
import com.elberix.evrivel.quicktrialscore.models.DatasetDimensionMetaModel
import com.elberix.evrivel.quicktrialscore.models.DatasetModel
import com.elberix.evrivel.quicktrialscore.models.DimensionMetaModel
import com.elberix.evrivel.quicktrialscore.models.BrameTorModel
import com.elberix.evrivel.quicktrialscore.models.ScheduledVisitModel
import com.elberix.evrivel.quicktrialscore.models.ScheduledVisitObservationModel

private class SyncTrialCoroutine(
    private val repository: SyncRepository,
    private val trialMeasurementMetas: List<BrameTorModel>,
    private val trialDatasets: List<DatasetModel>,
    private val trialScheduledVisits: List<ScheduledVisitModel>,
    private val trialObservations: List<ScheduledVisitObservationModel>,
    private val allDimensionMetas: List<DimensionMetaModel>,
    private val attributeMetas: List<AttributeMetaModel>,
    private val trialDatasetDimensionMetas: List<DatasetDimensionMetaModel>
) {

    suspend fun run() {
        // The invalidation covers only this trial's measurement meta ids; an empty list
        // invalidates nothing. It runs before the parse and table creation below.
        repository.derivedTraitManager.invalidateUpdatedMeasurementMetas(trialMeasurementMetas.map { it.id })
        repository.derivedTraitManager.parseFormulasAndCreateTables(
            trialDatasets,
            trialMeasurementMetas,
            trialScheduledVisits,
            trialObservations,
            allDimensionMetas,
            attributeMetas,
            trialDatasetDimensionMetas
        )
    }
}
