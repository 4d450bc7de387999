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
import Ba.toEntity
import E9.DerivedTraitManager
import K9.FileProvider
import V9.AttributeMeta
import V9.Dataset
import V9.DatasetDimensionMeta
import V9.DimensionMeta
import V9.BrameTor
import V9.MeasurementUnit
import V9.ScheduledVisit
import V9.ScheduledVisitObservation
import V9.ValueType
import V9.toEntity
import app.syncdata.SyncDataResponse
import app.syncdata.SyncDataResponse.SyncDataWithSyncBackResponse
import app.syncdata.SyncDataResponse.SyncDataWithoutSyncBackResponse
import app.syncdata.toEntity
import app.cash.sqldelight.Transacter
import platform.Platform
import platform.getPlatform
import analytics.tracking.Logger
import analytics.tracking.TraceEvent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import app.database3.IndexHandler
import app.invalidation.PostProcessor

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

    // The whole body runs on the injected dispatcher. The result is hasChanges without sync back
    // and always true with it.
    override suspend fun execute(source: SyncDataResponse): Boolean = withContext(dispatcher) {
        val isNewTrial = when (source) {
            is SyncDataWithoutSyncBackResponse -> {
                // Nothing is written on this path; caches are only dropped so the next reads go
                // back to the stores.
                if (source.hasChanges) {
                    transacter.transaction {
                        clearCaches()
                    }
                }
                source.hasChanges
            }

            is SyncDataWithSyncBackResponse -> {
                // Converted once and shared by writeSnapshot and derived traits, so both work on
                // the same lists.
                val datasets = source.datasets.map { it.toEntity() }
                val measurementMetas = source.measurementMetas.map { it.toEntity() }
                val scheduledVisits = source.scheduledVisits.map { it.toEntity() }
                val scheduledVisitObservations = source.scheduledVisitObservations.map { it.toEntity() }
                val dimensionMetas = source.dimensionMetas.map { it.toEntity() }
                val attributeMetas = source.attributeMetas.map { it.toEntity() }
                val datasetDimensionMetas = source.datasetDimensionMetas.map { it.toEntity() }
                val units = source.units.map { it.toEntity() }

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

                // Runs after the transaction and post processing have finished, on the converted
                // lists rather than on rows read back from the stores.
                logger.trackSuspend(TraceEvent.syncDerivedTraits()) {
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

        // Indexes are rebuilt on both paths, even when nothing changed.
        logger.trackSuspend(TraceEvent.syncIndex()) {
            indexHandler.updateIndexes()
        }

        isNewTrial
    }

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
        // Deletes, writes and cache clearing share one transaction block; post processing starts
        // only after the block returns.
        transacter.transaction {
            logger.track(TraceEvent.syncDelete()) {
                deleteStaleRows(source.trialIds.map { it.toInt() })
            }
            logger.track(TraceEvent.syncWrite()) {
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
            clearCaches()
        }
        logger.trackSuspend(TraceEvent.syncPostProcess()) {
            postProcessor.process()
        }
        // Any failure surfaces as an exception; false is never returned.
        return true
    }

    private fun deleteStaleRows(trialIds: List<Int>) {
        // Stores cleared with deleteAll are emptied whatever trialIds holds; only the others are
        // limited to the synced trials. Observations go before scheduled visits, pictures and
        // choices before measurement metas, dataset dimension metas before datasets, and datasets
        // before trials.
        plotStore.deleteByTrialIds(trialIds)
        treatmentStore.deleteByTrialIds(trialIds)
        traitActionStore.deleteByTrialIds(trialIds)
        staffPermissionStore.deleteAll()
        trialCustomerStore.deleteAll()
        siteStore.deleteAll()
        countryStore.deleteAll()
        partnerStore.deleteAll()
        customerStore.deleteAll()
        trialDocumentStore.deleteByTrialIds(trialIds)
        scheduledVisitObservationStore.deleteByTrialIds(trialIds)
        scheduledVisitStore.deleteByTrialIds(trialIds)
        measurementChoiceStore.deleteByTrialIds(trialIds)
        brameTorPictureStore.deleteByTrialIds(trialIds)
        brameTorStore.deleteByTrialIds(trialIds)
        measurementTypeStore.deleteByTrialIds(trialIds)
        datasetDimensionMetaStore.deleteByTrialIds(trialIds)
        datasetStore.deleteByTrialIds(trialIds)
        trialStore.deleteByTrialIds(trialIds)
        cropVarietyStore.deleteAll()
        dimensionStore.deleteByTrialIds(trialIds)
        attributeMetaStore.deleteByTrialIds(trialIds)
        attributeChoiceListStore.deleteByTrialIds(trialIds)
        dimensionMetaStore.deleteByTrialIds(trialIds)
        unitStore.deleteByTrialIds(trialIds)
        unitSystemStore.deleteByTrialIds(trialIds)
        tenantStore.clear()
        measurementAnalysisJobStore.deleteAll()
    }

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
        // maps meta id to (measurement type id, value type).
        val dimMap = brameTorStore.getAll()
            .groupBy { it.datasetId.toString() }
            .mapValues { (_, list) ->
                list.associate { it.id to (it.measurementTypeId to it.valueType) }
            }

        // Like dimMap, this reads rows left after the delete, i.e. datasets outside this sync.
        val datasetIdToDatasetDimensionMetas =
            datasetDimensionMetaStore.getAll().groupBy { it.datasetId }

        val datasetIdToDatasetDimensionMetasFromSource = source.datasetDimensionMetas
            .map { it.toEntity() }
            .groupBy { it.datasetId }

        // Synced entries replace the stored ones of the same dataset.
        val mergedDatasetIdToDatasetDimensionMetas =
            datasetIdToDatasetDimensionMetas + datasetIdToDatasetDimensionMetasFromSource

        val allDatasetIdToDatasetDimensionMetas = mergedDatasetIdToDatasetDimensionMetas
            .mapKeys { (datasetId, _) -> (datasetId as Number).toInt() }
            .mapValues { (_, list) ->
                list.associate { it.dimensionMetaId to it.position }
            }

        // Inverse of the map above: position to dimension meta id, e.g. [(meta 7, pos 0), (meta 9,
        // pos 1)] becomes {0: 7, 1: 9}.
        val measurementTypeMap = mergedDatasetIdToDatasetDimensionMetas
            .mapValues { (_, list) ->
                list.associate { it.position to it.dimensionMetaId }
            }

        val unitDimensionsMap = source.measurementMetas
            .groupBy { it.datasetId }
            .mapValues { (_, units) ->
                units.associate {
                    val unitDimension = it.id
                    val u = it.measurementTypeId.toInt()
                    // Value types that ValueType.fromValue does not recognise are treated as TEXT.
                    // With duplicate ids in one dataset, associate keeps the last.
                    val templateUnits = ValueType.fromValue(it.valueType) ?: ValueType.TEXT
                    unitDimension to (u to templateUnits)
                }
            }
        val unitMap = dimMap + unitDimensionsMap

        // Listed once and passed to every fact and extra below.
        val allSourcePictureUrls = fileProvider.listFiles()

        // Inserts run roughly opposite to the delete order: tenant, units and metas first, then
        // trials and datasets, then rows that refer to them, with plots last.
        tenantStore.insert(source.tenant.toEntity())
        unitSystemStore.insertAll(source.unitSystems.map { it.toEntity() })
        unitStore.insertAll(units)
        dimensionMetaStore.insertAll(dimensionMetas)
        attributeChoiceListStore.insertAll(source.attributeChoiceLists.map { it.toEntity() })
        attributeMetaStore.insertAll(attributeMetas)
        dimensionStore.insertAll(source.dimensions.map { it.toEntity() })
        cropVarietyStore.upsertAll(source.cropVarieties.map { it.toEntity() })
        trialStore.upsertAll(source.trials.map { it.toEntity() })
        datasetStore.upsertAll(datasets)
        datasetDimensionMetaStore.upsertAll(datasetDimensionMetas)
        measurementTypeStore.insertAll(source.measurementTypes.map { it.toEntity() })
        brameTorStore.upsertAll(measurementMetas)
        brameTorPictureStore.upsertAll(source.brameTorPictures.map { it.toEntity() })
        measurementChoiceStore.insertAll(source.measurementChoices.map { it.toEntity() })
        scheduledVisitStore.upsertAll(scheduledVisits)
        scheduledVisitObservationStore.upsertAll(scheduledVisitObservations)
        trialDocumentStore.upsertAll(source.trialDocuments.map { it.toEntity() })
        partnerStore.insertAll(source.partners.map { it.toEntity() })
        customerStore.insertAll(source.customers.map { it.toEntity() })
        countryStore.insertAll(source.countries.map { it.toEntity() })
        siteStore.insertAll(
            source.sites.map {
                it.toEntity()
            },
        )
        trialCustomerStore.upsertAll(source.trialCustomers.map { it.toEntity() })
        staffPermissionStore.insertAll(source.staffPermissions.map { it.toEntity() })
        traitActionStore.upsertAll(source.traitActions.map { it.toEntity() })
        visitStore.insertAll(source.visits.map { it.toEntity() })
        treatmentStore.upsertAll(source.treatments.map { it.toEntity() })
        factStore.insertAll(
            source.facts.map {
                // A fact whose dataset has no entry is still written, with empty maps.
                val dimensionMap = unitMap[it.datasetId] ?: emptyMap()
                val orderedDimensionTypeMap = measurementTypeMap[it.datasetId.toInt()] ?: emptyMap()

                it.toEntity(
                    dimensionMap,
                    orderedDimensionTypeMap,
                    allSourcePictureUrls,
                )
            },
        )
        extraStore.insertAll(
            source.extras.map {
                val orderedDimensionTypeMap = measurementTypeMap[it.datasetId.toInt()] ?: emptyMap()

                it.toEntity(
                    orderedDimensionTypeMap,
                    allSourcePictureUrls,
                )
            },
        )
        // Read after datasetStore.upsertAll, so parents of datasets in this sync are included.
        val datasetDimensionMetaToDimensionIdMap = datasetStore.getParentDatasetIds()
        plotStore.insertAll(source.plots.map {
            // A dataset with no parent entry gets -1; the order lookup then falls back to an empty
            // map unless some dataset is keyed -1.
            val pID = datasetDimensionMetaToDimensionIdMap[it.datasetId.toInt()] ?: -1
            val orderedTraitMap = allDatasetIdToDatasetDimensionMetas[pID] ?: emptyMap()

            it.toEntity(
                pID,
                orderedTraitMap,
            )
        })
        // Each platform keeps its own value.
        val appVersion = if (getPlatform() == Platform.ANDROID) source.androidAppVersion else source.iosAppVersion
        appStateStore.setAppVersion(appVersion)
    }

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
        derivedTraitManager.recalculate(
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

    // Runs inside the caller's transaction on both paths.
    private fun clearCaches() {
        dimensionStore.clearCache()
        plotStore.clearCache()
        feedbackStore.clearCache()
        changeReasonLogStore.clearCache()
        visitStore.clearCache()
        visitLogStore.clearCache()

        factStore.clearCache()
        factLogStore.clearCache()
        extraStore.clearCache()
        extraLogStore.clearCache()
    }
}
