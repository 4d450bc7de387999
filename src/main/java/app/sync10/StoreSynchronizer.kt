/*
 * Applies a server sync answer to the local stores and reports whether it changed local data.
 * execute handles two answer kinds: one without sync-back only tells open queries to re-read when
 * it has changes. The one with sync-back first converts its models to entities. runSync then
 * deletes stale rows, writes the new snapshot and clears caches in one transaction, and runs the
 * post-processor after it. Derived-trait aggregation then reuses the same converted lists. Both
 * kinds end with the index task, and all work runs on the injected dispatcher.
 */
package app.sync10

import app.inappmessaging.storage.ConfigWriter
import app.inappmessaging.storage.EventMarker
import app.inappmessaging.storage.ItemMarker
import app.inappmessaging.storage.RepositoryMarker
import app.inappmessaging.storage.ReadMarker
import app.inappmessaging.storage.WriteMarker
import app.inappmessaging.storage.Lookup
import app.inappmessaging.storage.CounterDao
import app.inappmessaging.storage.SetDao
import app.inappmessaging.storage.TableDao
import app.inappmessaging.storage.SyncDao
import app.inappmessaging.storage.AckHolder
import app.inappmessaging.storage.QueueDao
import app.inappmessaging.storage.ProgressDao
import app.inappmessaging.storage.StorageDao
import app.inappmessaging.storage.DeliveryDao
import app.inappmessaging.storage.DisplayDao
import app.inappmessaging.storage.ItemReader
import app.inappmessaging.storage.MapDao
import app.inappmessaging.storage.GroupDao
import app.inappmessaging.storage.NoteMarker
import app.inappmessaging.storage.ReaderMarker
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.CampaignDao
import app.inappmessaging.storage.ImpressionDao
import app.inappmessaging.storage.EventDao
import app.inappmessaging.storage.ClientStateDao
import app.inappmessaging.storage.ContentProvider
import app.inappmessaging.storage.MetricsDao
import app.inappmessaging.storage.RateLimitDao
import app.inappmessaging.storage.TrialCustomerDao
import app.inappmessaging.storage.SessionMarker
import app.inappmessaging.storage.ExperimentDao
import app.inappmessaging.storage.TriggerDao
import app.inappmessaging.storage.ReceiptMarker
import app.inappmessaging.storage.CountHolder
import app.inappmessaging.storage.StoreDao
import app.models.toUnitModel
import app.database.AggregationEvaluator as DerivedTraitManager
import app.download.FileNameSource as FileProvider
import app.models.AttributeMetaModel as AttributeMeta
import app.models.DatasetModel as Dataset
import app.models.DatasetDimensionMetaModel as DatasetDimensionMeta
import app.models.DimensionMetaModel as DimensionMeta
import app.models.BrameTorModel as BrameTor
import app.models.UnitModel as MeasurementUnit
import app.models.ScheduledVisitModel as ScheduledVisit
import app.models.Observation as ScheduledVisitObservation
import app.models.MeasurementType2 as ValueType
import app.syncdata.trialIds
import app.syncdata.hasChanges
import app.syncdata.keptTrialIds
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponse.SyncDataWithSyncBackResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponse.SyncDataWithoutSyncBackResponse
import app.syncdata.toEntity
import app.cash.sqldelight.Transacter
import com.elberix.evrivel.quicktrialscore.Platform
import platform.getPlatform
import analytics.tracking.Logger
import analytics.tracking.AnalyticEvent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import app.database3.DatabaseAnalyzeTask as IndexHandler
import app.invalidation.PostProcessor

/**
 * Holds no mutable state of its own; everything execute changes lives in the injected stores, and
 * the transacter is what groups the store writes of one sync into a single transaction.
 */
internal class StoreSynchronizer(
    private val transacter: Transacter,
    private val tenantStore: ContentProvider,
    private val trialStore: ExperimentDao,
    private val cropVarietyStore: WriteMarker,
    private val dimensionStore: SyncDao,
    private val countryStore: ReadMarker,
    private val unitStore: TriggerDao,
    private val unitSystemStore: ReceiptMarker,
    private val customerStore: Lookup,
    private val partnerStore: ReaderMarker,
    private val trialCustomerStore: TrialCustomerDao,
    private val scheduledVisitStore: ImpressionDao,
    private val scheduledVisitObservationStore: CampaignDao,
    private val visitStore: StoreDao,
    private val visitLogStore: CountHolder,
    private val siteStore: EventDao,
    private val datasetStore: SetDao,
    private val datasetDimensionMetaStore: CounterDao,
    private val dimensionMetaStore: TableDao,
    private val brameTorStore: GroupDao,
    private val brameTorPictureStore: MapDao,
    private val measurementTypeStore: NoteMarker,
    private val measurementChoiceStore: ItemReader,
    private val attributeMetaStore: ItemMarker,
    private val attributeChoiceListStore: EventMarker,
    private val plotStore: AnalyticsDao,
    private val factStore: StorageDao,
    private val factLogStore: ProgressDao,
    private val extraStore: QueueDao,
    private val extraLogStore: AckHolder,
    private val treatmentStore: RateLimitDao,
    private val traitActionStore: MetricsDao,
    private val staffPermissionStore: ClientStateDao,
    private val trialDocumentStore: SessionMarker,
    private val appStateStore: ConfigWriter,
    private val changeReasonLogStore: RepositoryMarker,
    private val feedbackStore: DeliveryDao,
    private val measurementAnalysisJobStore: DisplayDao,
    private val fileProvider: FileProvider,
    private val derivedTraitManager: DerivedTraitManager,
    private val indexHandler: IndexHandler,
    private val postProcessor: PostProcessor,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher,
) : TaskExecutor {

    // The result is hasChanges for an answer without sync-back and always true for one with
    // sync-back, since runSync has no other return value.
    override suspend fun execute(source: SyncDataResponse): Boolean = withContext(dispatcher) {
        // The when is used as an expression with no else branch, so it must cover every subtype of
        // SyncDataResponse; a new subtype needs its own branch here.
        val isNewTrial = when (source) {
            is SyncDataWithoutSyncBackResponse -> {
                // Without changes no store is touched and the result is false, but the index task
                // below still runs.
                if (source.hasChanges) {
                    transacter.transaction {
                        clearCaches()
                    }
                }
                source.hasChanges
            }

            is SyncDataWithSyncBackResponse -> {
                // Each list is converted once and handed to both runSync and runDerivedTraits, so
                // the written rows and the aggregation inputs come from the same entity objects.
                val datasets = source.datasets.map { it.toEntity() }
                val measurementMetas = source.measurementMetas.map { it.toEntity() }
                val scheduledVisits = source.scheduledVisits.map { it.toEntity() }
                val scheduledVisitObservations = source.scheduledVisitObservations.map { it.toEntity() }
                val dimensionMetas = source.dimensionMetas.map { it.toEntity() }
                val attributeMetas = source.attributeMetas.map { it.toEntity() }
                val datasetDimensionMetas = source.datasetDimensionMetas.map { it.toEntity() }
                // Units are converted with toUnitModel rather than toEntity like the other lists.
                val units = source.units.map { it.toUnitModel() }

                // Runs before aggregation, so derived traits are computed only after the snapshot
                // transaction and the post-processor have finished.
                val syncResult = runSync(
                    source,
                    datasets,
                    measurementMetas,
                    scheduledVisits,
                    scheduledVisitObservations,
                    dimensionMetas,
                    attributeMetas,
                    datasetDimensionMetas,
                    units,
                )

                // Timed under its own analytics event; it runs outside the sync transaction.
                logger.trackSuspend(AnalyticEvent.v1DerivedTraits()) {
                    runDerivedTraits(
                        datasets,
                        measurementMetas,
                        scheduledVisits,
                        scheduledVisitObservations,
                        dimensionMetas,
                        attributeMetas,
                        datasetDimensionMetas,
                        units,
                    )
                }

                syncResult
            }
        }

        // Runs for both answer kinds, including a no-change answer, and after any aggregation.
        logger.trackSuspend(AnalyticEvent.v1UpdateDbIndex()) {
            indexHandler.run()
        }

        isNewTrial
    }

    // Always returns true; a false result from execute can only come from the branch without
    // sync-back.
    private suspend fun runSync(
        source: SyncDataWithSyncBackResponse,
        datasets: List<Dataset>,
        measurementMetas: List<BrameTor>,
        scheduledVisits: List<ScheduledVisit>,
        scheduledVisitObservations: List<ScheduledVisitObservation>,
        dimensionMetas: List<DimensionMeta>,
        attributeMetas: List<AttributeMeta>,
        datasetDimensionMetas: List<DatasetDimensionMeta>,
        units: List<MeasurementUnit>,
    ): Boolean {
        // Deletion, writing and cache clearing share one transaction, and SQLDelight rolls a
        // transaction back when its block throws, so a failed write also undoes the deletions.
        // writeSnapshot depends on this order: its getAll reads see the stores after
        // deleteStaleRows.
        transacter.transaction {
            logger.trackBlock(AnalyticEvent.v1DeleteOldData()) {
                deleteStaleRows(source.trialIds.map { it.toInt() }, source.keptTrialIds)
            }
            logger.trackBlock(AnalyticEvent.v1UpdateData()) {
                writeSnapshot(
                    source,
                    datasets,
                    measurementMetas,
                    scheduledVisits,
                    scheduledVisitObservations,
                    dimensionMetas,
                    attributeMetas,
                    datasetDimensionMetas,
                    units,
                )
            }
            // Called last inside the transaction, so open queries are told to re-read only after
            // the new rows are written.
            clearCaches()
        }
        // Runs after the transaction block returns, so the post-processor sees the committed
        // snapshot.
        logger.trackSuspend(AnalyticEvent.syncInvalidateData()) {
            postProcessor.process()
        }
        return true
    }

    // Prepares the stores for writeSnapshot in the same transaction. trialIds are the trials sent
    // in this answer, and keptTrialIds goes to each store's acceptAll. After it returns,
    // writeSnapshot's getAll reads see only rows left from trials outside this sync.
    private fun deleteStaleRows(trialIds: List<Int>, keptTrialIds: List<Int>) {
        // A trial the server no longer holds (neither sent nor among the unchanged trials) leaves
        // the trial-scoped stores, as DataSyncer's clearDirtyFlags prunes them.
        pruneRemovedTrials(keptTrialIds)
        // Stores cleared with clear are emptied whatever trialIds holds; only the others are
        // limited to the synced trials. Observations go before scheduled visits, pictures and
        // choices before measurement metas, dataset dimension metas before datasets, and datasets
        // before trials.
        plotStore.deleteByTrialIds(trialIds)
        treatmentStore.deleteByTrialIds(trialIds)
        traitActionStore.deleteByTrialIds(trialIds)
        staffPermissionStore.deleteByTrialIds(trialIds)
        trialCustomerStore.deleteByTrialIds(trialIds)
        // The answer carries the sites of changed trials only, and sites have no trial column:
        // the store's own pruning keeps those of the kept trials (sites are upserted below).
        siteStore.acceptAll(keptTrialIds)
        // Countries, partners and customers are emptied whatever the trial ids are and refilled
        // from the answer by addAll in writeSnapshot, so only entries in this answer remain.
        countryStore.clear()
        partnerStore.clear()
        customerStore.clear()
        trialDocumentStore.deleteByTrialIds(trialIds)
        scheduledVisitObservationStore.deleteByTrialIds(trialIds)
        scheduledVisitStore.deleteByTrialIds(trialIds)
        // Measurement choices and types, like the tenant-level stores below, have no trial column:
        // each is joined to its store's own pruning by the kept trials (rows are upserted below).
        measurementChoiceStore.acceptAll(keptTrialIds)
        brameTorPictureStore.deleteByTrialIds(trialIds)
        brameTorStore.deleteByTrialIds(trialIds)
        measurementTypeStore.acceptAll(keptTrialIds)
        datasetDimensionMetaStore.deleteByTrialIds(trialIds)
        datasetStore.deleteByTrialIds(trialIds)
        trialStore.deleteByTrialIds(trialIds)
        // Emptied here and filled again by replaceAll in writeSnapshot.
        cropVarietyStore.clear()
        dimensionStore.acceptAll(keptTrialIds)
        attributeMetaStore.acceptAll(keptTrialIds)
        attributeChoiceListStore.acceptAll(keptTrialIds)
        dimensionMetaStore.acceptAll(keptTrialIds)
        unitStore.acceptAll(keptTrialIds)
        unitSystemStore.acceptAll(keptTrialIds)
        // Paired with setSource in writeSnapshot, which stores the answer's tenant.
        tenantStore.reset()
        // writeSnapshot writes nothing back to this store, so a sync-back leaves it empty.
        measurementAnalysisJobStore.clear()
    }

    // Called first by deleteStaleRows, before any deletion by trial id. It covers the trial-scoped
    // stores, ending with datasetStore and then trialStore after the stores whose rows belong to
    // datasets and trials.
    private fun pruneRemovedTrials(keptTrialIds: List<Int>) {
        trialDocumentStore.acceptAll(keptTrialIds)
        datasetDimensionMetaStore.acceptAll(keptTrialIds)
        traitActionStore.acceptAll(keptTrialIds)
        plotStore.acceptAll(keptTrialIds)
        staffPermissionStore.acceptAll(keptTrialIds)
        scheduledVisitObservationStore.acceptAll(keptTrialIds)
        scheduledVisitStore.acceptAll(keptTrialIds)
        treatmentStore.acceptAll(keptTrialIds)
        brameTorStore.acceptAll(keptTrialIds)
        brameTorPictureStore.acceptAll(keptTrialIds)
        datasetStore.acceptAll(keptTrialIds)
        trialStore.acceptAll(keptTrialIds)
    }

    // Builds the lookup maps first, while the stores still hold only rows outside this sync. It
    // then writes tenant-level rows, then trials, datasets and their metas, then visits and other
    // rows. Facts and extras are converted with the maps, and plots come last because they need
    // the master dataset ids. It runs only inside runSync's transaction, after deleteStaleRows.
    private fun writeSnapshot(
        source: SyncDataWithSyncBackResponse,
        datasets: List<Dataset>,
        measurementMetas: List<BrameTor>,
        scheduledVisits: List<ScheduledVisit>,
        scheduledVisitObservations: List<ScheduledVisitObservation>,
        dimensionMetas: List<DimensionMeta>,
        attributeMetas: List<AttributeMeta>,
        datasetDimensionMetas: List<DatasetDimensionMeta>,
        units: List<MeasurementUnit>,
    ) {
        // Runs after deleteStaleRows in the same transaction, so getAll only returns metas of
        // trials that were not in this sync. Keyed by the dataset id's string form; each value
        // maps the meta's internal order (the fact's measurement key) to (meta id, value type).
        val dimMap = (brameTorStore.getAll() as List<BrameTor>)
            .groupBy { it.datasetId.toString() }
            .mapValues { (_, list) ->
                list.associate { it.internalOrder to (it.id to it.type) }
            }

        // Stored dataset dimension metas grouped by dataset id; after deleteStaleRows these belong
        // only to datasets of trials outside this sync.
        val datasetIdToDatasetDimensionMetas =
            (datasetDimensionMetaStore.getAll() as List<DatasetDimensionMeta>).groupBy { it.datasetId }

        // Grouped by the same datasetId key as the stored map, so the merge below can replace a
        // stored dataset's entry by key.
        val datasetIdToDatasetDimensionMetasFromSource = source.datasetDimensionMetas
            .map { it.toEntity() }
            .groupBy { it.datasetId }

        // Synced entries replace the stored ones of the same dataset.
        val mergedDatasetIdToDatasetDimensionMetas =
            datasetIdToDatasetDimensionMetas + datasetIdToDatasetDimensionMetasFromSource

        // Map plus keeps the right-hand entry for a shared key, so a dataset gets either its
        // stored metas or its synced ones, never both. For example, dataset 5 with three stored
        // metas and two synced ones ends up with the two. Here each dataset maps dimensionMetaId
        // to internalOrder, which the plot conversion uses.
        val allDatasetIdToDatasetDimensionMetas = mergedDatasetIdToDatasetDimensionMetas
            .mapKeys { (datasetId, _) -> datasetId.toInt() }
            .mapValues { (_, list) ->
                list.associate { it.dimensionMetaId to it.internalOrder }
            }

        // The same merged metas in the other direction, internalOrder to dimensionMetaId, used by
        // facts and extras. Metas (id 40, order 1) and (id 41, order 2) give {1: 40, 2: 41} here
        // and {40: 1, 41: 2} above.
        val measurementTypeMap = mergedDatasetIdToDatasetDimensionMetas
            .mapKeys { (datasetId, _) -> datasetId.toInt() }
            .mapValues { (_, list) ->
                list.associate { it.internalOrder to it.dimensionMetaId }
            }

        // Built from the raw answer rather than the converted measurementMetas, so it covers only
        // datasets in this sync.
        val unitDimensionsMap = source.measurementMetas
            .groupBy { it.datasetId }
            .mapValues { (_, units) ->
                units.associate {
                    // A meta with internalOrder 3, id 12 and an unrecognised type becomes the
                    // entry 3 to (12 to TEXT).
                    val unitDimension = it.internalOrder
                    val measurementMetaId = it.id.toInt()
                    // Value types that ValueType.fromValue does not recognise are treated as TEXT.
                    // With duplicate orders in one dataset, associate keeps the last.
                    val valueType = ValueType.fromValue(it.type) ?: ValueType.TEXT
                    unitDimension to (measurementMetaId to valueType)
                }
            }
        // For a dataset present in both maps, the answer's order map replaces the stored one
        // whole; orders are not merged one by one.
        val unitMap = dimMap + unitDimensionsMap

        // Read once before any writes and passed to every fact and extra conversion.
        val allSourcePictureUrls = fileProvider.fileNames()

        // Parents go in before the rows that refer to them: tenant, unit systems and units first,
        // then dimension and attribute metadata, trials, datasets and measurement metas.
        tenantStore.setSource(source.tenant.toEntity())
        unitSystemStore.addAll(source.unitSystems.map { it.toEntity() })
        unitStore.addAll(units)
        dimensionMetaStore.addAll(dimensionMetas)
        attributeChoiceListStore.addAll(source.attributeChoiceList.map { it.toEntity() })
        attributeMetaStore.addAll(attributeMetas)
        dimensionStore.addAll(source.dimensions.map { it.toEntity() })
        cropVarietyStore.replaceAll(source.cropVarieties.map { it.toEntity() })
        trialStore.replaceAll(source.trials.map { it.toEntity() })
        datasetStore.replaceAll(datasets)
        datasetDimensionMetaStore.replaceAll(datasetDimensionMetas)
        measurementTypeStore.addAll(source.measurementTypes.map { it.toEntity() })
        brameTorStore.replaceAll(measurementMetas)
        brameTorPictureStore.replaceAll(source.brameTorPictures.map { it.toEntity() })
        measurementChoiceStore.addAll(source.measurementChoices.map { it.toEntity() })
        scheduledVisitStore.replaceAll(scheduledVisits)
        scheduledVisitObservationStore.replaceAll(scheduledVisitObservations)
        trialDocumentStore.replaceAll(source.trialDocuments.map { it.toEntity() })
        partnerStore.addAll(source.partners.map { it.toEntity() })
        customerStore.addAll(source.customers.map { it.toEntity() })
        countryStore.addAll(source.countries.map { it.toEntity() })
        siteStore.addAll(
            source.sites.map {
                it.toEntity()
            },
        )
        trialCustomerStore.replaceAll(source.trialCustomers.map { it.toEntity() })
        staffPermissionStore.addAll(source.permissions.map { it.toEntity() })
        traitActionStore.replaceAll(source.traitActions.map { it.toEntity() })
        // visitStore gets no deletion in deleteStaleRows; its rows are only added to here.
        visitStore.addAll(source.visits.map { it.toEntity() })
        treatmentStore.replaceAll(source.treatments.map { it.toEntity() })
        // The fact store saves one fact at a time and the extra store inserts or replaces one extra
        // at a time, as DataSyncer writes them.
        source.facts.map {
                // A dataset missing from the map falls back to an empty map instead of failing, so
                // the fact is still converted with no order lookups for that dataset.
                val dimensionMap = unitMap[it.datasetId] ?: emptyMap()
                // measurementTypeMap is keyed by Int, so the fact's dataset id is converted before
                // the lookup, unlike the unitMap lookup above.
                val orderedDimensionTypeMap = measurementTypeMap[it.datasetId.toInt()] ?: emptyMap()

                it.toEntity(
                    dimensionMap,
                    orderedDimensionTypeMap,
                    allSourcePictureUrls,
                )
            }.forEach(factStore::saveRecord)
        source.extras.map {
                // Extras need only the order-to-meta map and the picture file names, not the meta
                // ids and value types.
                val orderedDimensionTypeMap = measurementTypeMap[it.datasetId.toInt()] ?: emptyMap()

                it.toEntity(
                    orderedDimensionTypeMap,
                    allSourcePictureUrls,
                )
            }.forEach(extraStore::enqueue)
        // Read after datasetStore.upsertAll, so parents of datasets in this sync are included. The v1 answer's plots
        // carry no dataset: each trial's master (plot) dataset, as the OrmLite save takes it.
        val trialIdToMasterDatasetId = datasetStore.querySetIndex() as Map<Int, Int>
        plotStore.addAll(source.plots.map {
            // A plot whose trial has no master dataset gets -1, which normally matches no key
            // below and so yields an empty trait map. For example, a plot of trial 7 whose master
            // dataset is 30 gets dataset 30's dimensionMetaId-to-order map.
            val masterDatasetId = trialIdToMasterDatasetId[it.trialId.toInt()] ?: -1
            val orderedTraitMap = allDatasetIdToDatasetDimensionMetas[masterDatasetId] ?: emptyMap()

            it.toEntity(
                masterDatasetId,
                orderedTraitMap,
            )
        })
        // Each platform keeps its own value.
        val appVersion = if (getPlatform() == Platform.ANDROID) source.minimumAndroidAppVersion else source.minimumIOSAppVersion
        // The platform is checked at run time, so one shared answer gives Android the Android
        // minimum and other platforms the iOS minimum.
        appStateStore.setLimit(appVersion)
    }

    // Passes the lists converted in execute straight to aggregateAll; it is reached only after
    // runSync has returned.
    private suspend fun runDerivedTraits(
        datasets: List<Dataset>,
        measurementMetas: List<BrameTor>,
        scheduledVisits: List<ScheduledVisit>,
        scheduledVisitObservations: List<ScheduledVisitObservation>,
        dimensionMetas: List<DimensionMeta>,
        attributeMetas: List<AttributeMeta>,
        datasetDimensionMetas: List<DatasetDimensionMeta>,
        units: List<MeasurementUnit>,
    ) {
        derivedTraitManager.aggregateAll(
            datasets,
            measurementMetas,
            scheduledVisits,
            scheduledVisitObservations,
            dimensionMetas,
            attributeMetas,
            datasetDimensionMetas,
            units,
        )
    }

    // Used by both answer kinds. With sync-back it runs inside the transaction; without sync-back
    // it runs in a transaction of its own when the answer has changes.
    private fun clearCaches() {
        // The shared stores keep no cache; each tells its table's open queries to read again.
        dimensionStore.clearCache()
        plotStore.clearCache()
        feedbackStore.clearCache()
        changeReasonLogStore.clearCache()
        visitStore.clearCache()
        visitLogStore.clearCache()

        // These fact and extra stores and their logs get no deletion in deleteStaleRows; the facts
        // and extras written in writeSnapshot are the rows these notifications cover.
        factStore.clearCache()
        factLogStore.clearCache()
        extraStore.clearCache()
        extraLogStore.clearCache()
    }
}
