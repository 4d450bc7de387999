/*
 * Gathers everything the dimension selection screen needs for one dataset and wraps it in a
 * PlotExtrasEditor. It reads the dataset with its dimension meta triples and BrameTor models, the
 * trial that owns it, the trial's scheduled observations and two count maps. All of these reads
 * run synchronously on the calling thread, and only the dispatcher is handed on to the editor. The
 * stores and the id generator pass through unchanged, so the editor can do its own reads and
 * writes.
 */
package dimension

import app.chart.DatasetWithDetails
import app.core.IdGenerator
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.CampaignDao
import app.inappmessaging.storage.CounterDao
import app.inappmessaging.storage.ExperimentDao
import app.inappmessaging.storage.QueueDao
import app.inappmessaging.storage.SetDao
import app.inappmessaging.storage.StorageDao
import app.mapping.DatasetDimensionMetaMapping
import app.models.BrameTorModel
import app.models.DatasetDimensionMetaModel
import app.models.DatasetModel
import app.models.DimensionMetaModel
import app.models.DimensionModel
import app.trial3.ScheduledObservation
import kotlinx.coroutines.CoroutineDispatcher
import store.DataStore as ExtraStorageHandler

class DimensionSelectionDataLoader(private val trialStore: ExperimentDao,
                                   private val datasetStore: SetDao,
                                   private val plotStore: AnalyticsDao,
                                   private val factStore: StorageDao,
                                   private val extraStore: QueueDao,
                                   private val extraStorageHandler: ExtraStorageHandler,
                                   private val uuidProvider: IdGenerator,
                                   private val scheduledVisitObservationStore: CampaignDao,
                                   private val datasetDimensionMetaStore: CounterDao,
                                   private val dispatcher: CoroutineDispatcher) {

  /**
   * Generic arguments are not checked at runtime, so a store result with another element shape
   * only fails later, where an element is used.
   */
  @Suppress("UNCHECKED_CAST")
  fun loadScreenData(datasetId: Int, initialFilters:List<String>, previousSelectionForDatasetDimensionMeta: Map<Int, String>): PlotExtrasEditor {
    // The expected shape is the dataset first, then a pair of (dataset dimension meta, dimension
    // meta, dimensions) triples and the BrameTor models.
    val setInfo = datasetStore.getSetInfo(datasetId)
        as Pair<DatasetModel, Pair<List<Triple<DatasetDimensionMetaModel, DimensionMetaModel, List<DimensionModel>>>, Collection<BrameTorModel>>>
    val dataset = setInfo.first
    val trial = trialStore.getExperiment(dataset.trialId)
    val setSize = datasetStore.getSetSize(trial.id)
    val scheduledObservations = scheduledVisitObservationStore.listByCampaign(trial.id) as List<ScheduledObservation>
    // With no set size, or when the count query returns null, the plot order map becomes empty
    // rather than null.
    val plotDimensionMetaIdToOrder = if(setSize != null) {
      datasetDimensionMetaStore.queryCountsForId(setSize) as Map<Int, Int>? ?: emptyMap()
    } else emptyMap()
    // This map is cast with no null fallback, so a null result fails right here at the cast.
    val requiredCounts = datasetDimensionMetaStore.queryCountsMapById(datasetId) as Map<Int, Int>
    // Each triple becomes a DatasetDimensionMetaMapping in the same order, and the BrameTor
    // collection is copied into a list.
    val datasetWithDetails = DatasetWithDetails(dataset,
        setInfo.second.first.map { (datasetDimensionMeta, dimensionMeta, dimensions) -> DatasetDimensionMetaMapping(datasetDimensionMeta, dimensionMeta, dimensions) },
        setInfo.second.second.toList())
    return PlotExtrasEditor(plotStore, factStore, extraStore, extraStorageHandler,
        uuidProvider, DimensionSelectionScreenDataModel(trial, datasetWithDetails, scheduledObservations, plotDimensionMetaIdToOrder, requiredCounts), initialFilters, previousSelectionForDatasetDimensionMeta, dispatcher)
  }
}
