package com.elberix.evrivel.quicktrialscore.derivedTraits

import com.elberix.evrivel.quicktrialscore.models.AttributeMetaModel
import com.elberix.evrivel.quicktrialscore.models.DatasetDimensionMetaModel
import com.elberix.evrivel.quicktrialscore.models.DatasetModel
import com.elberix.evrivel.quicktrialscore.models.DimensionMetaModel
import com.elberix.evrivel.quicktrialscore.models.BrameTorModel
import com.elberix.evrivel.quicktrialscore.models.ScheduledVisitModel
import com.elberix.evrivel.quicktrialscore.models.ScheduledVisitObservationModel

interface DerivedTraitManager {

    /**
     * Takes every model list of the trial, the same set DerivedTraitParser.parse consumes, so
     * callers must supply all of them together.
     */
    suspend fun parseFormulasAndCreateTables(
        datasets: List<DatasetModel>,
        measurementMetas: List<BrameTorModel>,
        scheduledVisits: List<ScheduledVisitModel>,
        observations: List<ScheduledVisitObservationModel>,
        dimensionMetas: List<DimensionMetaModel>,
        attributeMetas: List<AttributeMetaModel>,
        datasetDimensionMetas: List<DatasetDimensionMetaModel>
    )

    /**
     * Prepares all information needed for operations related to the measurement metas:
     * - Parses their formulas
     * - Creates necessary database tables and inserts required data
     * @param brameTorIds list of derived trait ids that should be prepared
     * @return a success result if preparing all units is successful
     */
    suspend fun prepareDataForDerivedTraits(brameTorIds: Collection<String>): Result<Unit>

    /** return a map of meta ids to their calculation query */
    suspend fun getCalculateQueryForDerivedTraits(brameTorIds: Collection<String>): Result<Map<String, String>>

    /**
     * Ids of measurement metas whose prepared data should no longer be used after they changed.
     */
    suspend fun invalidateUpdatedMeasurementMetas(brameTorIds: List<String>)
    /**
     * Clears all prepared derived trait data; queries need preparing again via
     * prepareDataForDerivedTraits afterwards.
     */
    suspend fun removeAllData()
}
