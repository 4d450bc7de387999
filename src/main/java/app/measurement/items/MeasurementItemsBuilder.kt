package app.measurement.items

import app.chart.DatasetWithDetails
import app.core.IdGenerator
import app.core.MessageResolver
import app.data.ChangeSink
import app.data.DataQuery
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.CounterDao
import app.inappmessaging.storage.ExperimentDao
import app.inappmessaging.storage.GroupDao
import app.inappmessaging.storage.MapDao
import app.inappmessaging.storage.QueueDao
import app.inappmessaging.storage.SelectableBrameTorOptions
import app.inappmessaging.storage.SetDao
import app.inappmessaging.storage.StorageDao
import app.inappmessaging.storage.SyncDao
import app.inappmessaging.storage.TriggerDao
import app.mapping.DatasetDimensionMetaMapping
import app.models.BrameTorLimitModel
import app.models.BrameTorModel
import app.models.BrameTorPictureModel
import app.models.DatasetDimensionMetaModel
import app.models.DatasetModel
import app.models.DimensionMetaModel
import app.models.DimensionModel
import app.models.EntryDimensionModel
import app.models.ExtraModel
import app.models.FactModel
import app.models.PlotModel
import app.models.SyncState
import app.models.UnitModel
import app.plot.NewPlotFactory
import app.plot.NewPlotViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock

/**
 * Gathers what the measurement form shows for one dataset (the trial, the dataset and its master
 * dataset, choices, pictures, dimension options, units and the items) and builds the form's
 * PlotEditorState from it.
 */
class MeasurementItemsBuilder(
    private val trialStore: ExperimentDao,
    private val datasetStore: SetDao,
    private val brameTorStore: GroupDao,
    private val brameTorPictureStore: MapDao,
    private val unitStore: TriggerDao,
    private val datasetDimensionMetaStore: CounterDao,
    private val plotStore: AnalyticsDao,
    private val factStore: StorageDao,
    private val extraStore: QueueDao,
    private val dimensionStore: SyncDao,
    private val factDeleteHandler: ChangeSink,
    private val storageHandler: DataQuery,
    private val addPlotViewModelFactory: NewPlotFactory,
    private val stringProvider: MessageResolver,
    private val uuidProvider: IdGenerator,
    private val dispatcher: CoroutineDispatcher
) {
    /**
     * Not suspending: the form's loader calls it on its background thread and every store read
     * runs there; the dispatcher is only passed on to the editor. dimensionIds run parallel to the
     * dataset's dimension metas (null or blank for none). The fact with factId, if any, is
     * highlighted. canAdd overrides the dataset's own canAddFact when given.
     */
    fun load(datasetId: Int, dimensionIds: List<*>, referenceDimId: String?, factId: String?, canAdd: Boolean?): PlotEditorState {
        val (dataset, dimensions, brameTors) = readSetInfo(datasetId)
        // The trial id comes from the dataset, so the dataset read must come first.
        val trial = trialStore.getExperiment(dataset.trialId)
        val masterDatasetId = datasetStore.getSetSize(trial.id)
        val master = masterDatasetId?.let { readSetInfo(it) }
        val datasetWithDetails = toDatasetWithDetails(dataset, dimensions, brameTors)
        val masterDatasetWithDetails = master?.let { toDatasetWithDetails(it.first, it.second, it.third) }

        val brameTorIds = brameTors.map { it.id }
        @Suppress("UNCHECKED_CAST")
        val choices = brameTorStore.queryGroupsByNames(brameTorIds) as Map<Int, List<SelectableBrameTorOptions>>
        @Suppress("UNCHECKED_CAST")
        val pictures = brameTorPictureStore.queryMapByIds(brameTorIds) as Map<Int?, List<BrameTorPictureModel>?>
        // A dimension measurement offers the dimensions its limits name, of its own dimension meta.
        val brameTorDimensions = brameTors.mapNotNull { brameTor ->
            brameTor.dimensionMetaId?.let { dimensionMetaId ->
                val ids = brameTor.dimensionsToSelect.filterIsInstance<BrameTorLimitModel>().map { it.dimensionId }
                Pair(brameTor.id, dimensionStore.listSyncPage(ids, dimensionMetaId).filterIsInstance<DimensionModel>())
            }
        }.toMap()
        val units = unitStore.listTriggers().filterIsInstance<UnitModel>()

        // Each non-blank dimension id is keyed by the order of the dataset's dimension meta at the
        // same index.
        val orderToDimensionIds = LinkedHashMap<Int, String>()
        dimensions.forEachIndexed { index, triple ->
            val dimensionId = dimensionIds.getOrNull(index) as? String
            if (dimensionId != null && dimensionId.isNotBlank()) {
                orderToDimensionIds[triple.first.order] = dimensionId
            }
        }
        val facts = factStore.queryStorageMap(datasetWithDetails, orderToDimensionIds, referenceDimId, factId)
            .filterIsInstance<FactModel>()
        val extras = extraStore.listQueueByIds(facts.map { it.id }).filterIsInstance<ExtraModel>().groupBy { it.factId }
        val plots = loadPlots(trial.id, masterDatasetId, dimensions, masterDatasetWithDetails, dimensionIds)
        val factItems = facts.map { fact ->
            // A fact's plot is the first one whose dimensions the fact carries, each with the same
            // value.
            val plot = plots.firstOrNull { plot ->
                plot.dimensions.isNotEmpty() && plot.dimensions.all { entry ->
                    fact.dimensions.any { it.dimensionMetaId == entry.dimensionMetaId && it.dimensionId == entry.dimensionId }
                }
            }
            val factExtras = extras[fact.id].orEmpty().ifEmpty { listOf(createExtra(fact)) }
            MeasurementItem(fact, plot, factExtras, fact.id == factId, fact.state == SyncState.DRAFT)
        }
        // Each plot of the chosen dimensions with no observation gets a new draft fact, at the dataset's orders: the
        // chosen dimensions, else the plot's.
        val items = factItems + plots.filter { plot ->
            factItems.none { it.plot?.id == plot.id } && dimensions.all { (meta, dimensionMeta, _) ->
                plot.dimensions.none { it.dimensionMetaId == dimensionMeta.id && it.dimensionId != (orderToDimensionIds[meta.order] ?: it.dimensionId) }
            }
        }.map { plot ->
            val entries = dimensions.mapNotNull { (meta, dimensionMeta, _) ->
                (orderToDimensionIds[meta.order] ?: plot.dimensions.firstOrNull { it.dimensionMetaId == dimensionMeta.id }?.dimensionId)
                    ?.let { EntryDimensionModel(meta.order, dimensionMeta.id, it) }
            }
            val fact = PlotEditorState.createFact(uuidProvider, dataset.id, plot, null, entries)
            MeasurementItem(fact, plot, listOf(createExtra(fact)), false, true)
        }

        val data = MeasurementFragmentDataModel(
            trial,
            datasetWithDetails,
            masterDatasetWithDetails,
            choices,
            pictures,
            brameTorDimensions,
            dimensions,
            canAdd ?: dataset.canAddFact,
            units,
            items
        )
        return PlotEditorState(
            plotStore,
            factStore,
            extraStore,
            dimensionStore,
            factDeleteHandler,
            storageHandler,
            addPlotViewModelFactory,
            data,
            stringProvider,
            uuidProvider,
            dispatcher
        )
    }

    /**
     * The new-plot form on a plot of the form (CreatePlotActivity's loader, on its thread): the plot's trial's master
     * dataset, whose dimension columns plots have, the plot as the template, and the master's meta of the dimension
     * meta that [datasetDimensionMetaId] (a meta of the form's dataset) names.
     */
    fun loadNewPlot(templatePlotId: String, datasetDimensionMetaId: Int): NewPlotViewModel {
        val trialId = plotStore.getAnalyticsByName(templatePlotId).first
        val master = readSetInfo(datasetStore.getSetSize(trialId)!!)
        val dimensionMetaId = datasetStore.listSetItems(trialId).flatMap { readSetInfo((it as DatasetModel).id).second }
            .first { it.first.id == datasetDimensionMetaId }.second.id
        val orderToDimensionMetaId = master.second.associate { it.first.order to it.second.id }
        val plot = plotStore.listAnalyticsById(trialId, 0, orderToDimensionMetaId, null).first { it.id == templatePlotId }
        val meta = master.second.first { it.second.id == dimensionMetaId }.first
        return runBlocking {
            addPlotViewModelFactory.createViewModel(toDatasetWithDetails(master.first, master.second, master.third), plot, meta.id)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun readSetInfo(datasetId: Int): Triple<DatasetModel, List<Triple<DatasetDimensionMetaModel, DimensionMetaModel, List<DimensionModel>>>, List<BrameTorModel>> {
        val setInfo = datasetStore.getSetInfo(datasetId)
        val details = setInfo.second as Pair<List<Triple<DatasetDimensionMetaModel, DimensionMetaModel, List<DimensionModel>>>, Collection<BrameTorModel>>
        return Triple(setInfo.first as DatasetModel, details.first, details.second.toList())
    }

    private fun toDatasetWithDetails(
        dataset: DatasetModel,
        dimensions: List<Triple<DatasetDimensionMetaModel, DimensionMetaModel, List<DimensionModel>>>,
        brameTors: List<BrameTorModel>
    ): DatasetWithDetails {
        val mappings = dimensions.map { (meta, dimensionMeta, values) ->
            DatasetDimensionMetaMapping(meta, dimensionMeta, values)
        }
        return DatasetWithDetails(dataset, mappings, brameTors)
    }

    /**
     * The trial's plots in the site the dimension ids select (all sites when none is selected),
     * with the master dataset's dimension meta orders.
     */
    private fun loadPlots(
        trialId: Int,
        masterDatasetId: Int?,
        dimensions: List<Triple<DatasetDimensionMetaModel, DimensionMetaModel, List<DimensionModel>>>,
        masterDatasetWithDetails: DatasetWithDetails?,
        dimensionIds: List<*>
    ): List<PlotModel> {
        if (masterDatasetId == null || masterDatasetWithDetails == null) {
            return emptyList()
        }
        @Suppress("UNCHECKED_CAST")
        val plotDimensionMetaIdToOrder = (datasetDimensionMetaStore.queryCountsForId(masterDatasetId) ?: emptyMap<Int, Int>()) as Map<Int, Int>
        // The plot store reads its dimension columns by order (dim_<order>), as the plot grid asks
        // it: the site's column by its order and the columns' dimension metas keyed by order.
        val siteDimensionMetaId = masterDatasetWithDetails.datasetDimensionMetaToDimensionMetas
            .firstOrNull { it.dimensionMeta.isSite }?.dimensionMeta?.id
        val siteOrder = siteDimensionMetaId?.let { plotDimensionMetaIdToOrder[it] } ?: 0
        val orderToDimensionMetaId = plotDimensionMetaIdToOrder.entries.associate { (metaId, order) -> order to metaId }
        val siteIndex = dimensions.indexOfFirst { it.second.isSite }
        val siteId = if (siteIndex != -1) (dimensionIds.getOrNull(siteIndex) as? String)?.takeIf { it.isNotBlank() } else null
        return plotStore.listAnalyticsById(trialId, siteOrder, orderToDimensionMetaId, siteId)
    }

    /**
     * Every item needs one extra for its comment; a fact without one gets a new DRAFT extra
     * linked to it, as PlotEditorState creates them.
     */
    private fun createExtra(fact: FactModel): ExtraModel {
        return ExtraModel(
            uuidProvider.newUuid(), Clock.System.now(), Clock.System.now(),
            null, null, null, null, null, null, null, null, null, null,
            SyncState.DRAFT, true, false, false, uuidProvider.newUuid(),
            fact.referenceDimensionId, fact.visitId, fact.datasetId, null, fact.id, fact.dimensions
        )
    }
}
