/*
 * Builds a MeasurementFilterModel for one trial on the injected dispatcher. It fetches the
 * measurements, reads the units and the unit system, and gathers dataset ids and dimension counts
 * for the trial. It then takes the trial's current filter once. The model's callback dispatches
 * each updated filter back to filterStore under the same trial id.
 */
package app.trial4

import app.inappmessaging.storage.CounterDao
import app.inappmessaging.storage.TriggerDao
import app.chart.DimensionInfoForFilter
import app.chart.TrialAndDatasetDetails
import app.core.MessageResolver
import app.data2.ChartDataSource
import app.data2.MeasurementFetcher
import app.inappmessaging.storage.SelectableBrameTorWithOptionsModel
import app.models.UnitModel
import app.plot.filter.TaskDispatcher
import app.trial.MeasurementFilterModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class ChartDataLoader(
    private val trialMeasurementProvider: MeasurementFetcher,
    private val datasetDimensionMetaStore: CounterDao,
    private val unitStore: TriggerDao,
    private val filterStore: TaskDispatcher,
    private val stringProvider: MessageResolver,
    private val dispatcher: CoroutineDispatcher
) : ChartDataSource {

    override suspend fun loadChartData(
        trial: TrialAndDatasetDetails,
        sortFields: List<SelectableBrameTorWithOptionsModel>,
        searchTerm: String?,
        viewType: String?,
        sampleLimit: Int?
    ): MeasurementFilterModel =
        withContext(dispatcher) {

            val measurements =
                trialMeasurementProvider.fetchMeasurements(trial.trial.id, trial.hasScheduledVisit, viewType, sampleLimit)

            // Pairs are deduplicated, so measurements on visits A, A and B yield two entries, kept
            // in first-seen order.
            val scheduledVisits = measurements
                .map { it.scheduledVisitId to it.scheduledVisitName }
                .toSet()

            val allUnits = unitStore.listTriggers() as List<UnitModel>
            val unitSystem = unitStore.triggerStore

            val datasetIds = collectDatasetIds(trial, searchTerm)
            val dimensionOptions = trial.masterDatasetWithDetails?.datasetDimensionMetaToDimensionMetas.orEmpty()
            // Holds the ids of master-dataset dimension metas whose mapping is flagged
            // shouldBeUsedForPlot. These are passed as the third argument of the count query.
            val excludedDimensionMetaIds = dimensionOptions
                .filter { it.first.shouldBeUsedForPlot }
                .map { it.second.id }
                .toSet()
            val dimensionInfo = datasetDimensionMetaStore.listCountsFiltered(
                trial.trial.id,
                datasetIds,
                excludedDimensionMetaIds
            ) as List<DimensionInfoForFilter>

            val filterHandler = filterStore.getHandler(trial.trial.id)
            // first() suspends until the handler emits, and only that value is used, so later
            // filter changes do not reach this model.
            val filterModel = filterHandler.first()


            MeasurementFilterModel(
                stringProvider,
                scheduledVisits.toList(),
                allUnits,
                unitSystem,
                measurements,
                sortFields,
                dimensionInfo,
                viewType,
                filterModel
            ) { updatedFilterModel ->
                filterStore.dispatch(trial.trial.id, updatedFilterModel)
            }
        }

    private fun collectDatasetIds(
        trial: TrialAndDatasetDetails,
        searchTerm: String?
    ): Set<String> {
        // Mappings from every dataset, not only the master, feed the non-plot set.
        val datasetMappings = trial.datasetsWithDetails.flatMap { it.datasetDimensionMetaToDimensionMetas }
        val nonPlotMappings = datasetMappings.filterNot { it.first.shouldBeUsedForPlot }
        // Picks the first master mapping whose dimension is a site. If there is none, siteMeta is
        // null and the filter below compares ids against null.
        val siteMeta = trial.masterDatasetWithDetails?.datasetDimensionMetaToDimensionMetas?.find { it.second.isSite }
        // While a search term is set, the master dataset's site dimension is left out
        val selectedMappings = trial.masterDatasetWithDetails
            ?.datasetDimensionMetaToDimensionMetas
            .orEmpty()
            .filter { mapping ->
                searchTerm == null || mapping.second.id != siteMeta?.second?.id
            }
        // Each mapping's third element is flattened to ids and merged without duplicates, so
        // master ids {a,b} and non-plot ids {b,c} give {a,b,c}.
        return (selectedMappings + nonPlotMappings).flatMap { it.third }.map { it.id }.toSet()
    }

}
