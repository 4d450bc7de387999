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
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponse.SyncDataWithSyncBackResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponse.SyncDataWithoutSyncBackResponse
import app.syncdata.toEntity
import app.cash.sqldelight.Transacter
import platform.Platform
import platform.getPlatform
import analytics.tracking.Logger
import analytics.tracking.AnalyticEvent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import app.database3.DatabaseAnalyzeTask as IndexHandler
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
                val units = source.units.map { it.toUnitModel() }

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

        // Indexes are rebuilt on both paths, even when nothing changed.
        logger.trackSuspend(AnalyticEvent.v1UpdateDbIndex()) {
            indexHandler.run()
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
            logger.trackBlock(AnalyticEvent.v1DeleteOldData()) {
                deleteStaleRows(source.trialIds.map { it.toInt() })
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
            clearCaches()
        }
        logger.trackSuspend(AnalyticEvent.syncInvalidateData()) {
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
        // v1shared, not yet: traitActionStore.deleteByTrialIds(trialIds)
        staffPermissionStore.deleteByTrialIds(trialIds)
        trialCustomerStore.deleteByTrialIds(trialIds)
        // v1shared, not yet: siteStore.deleteAll() (the answer carries the sites of changed trials only; sites are upserted)
        countryStore.clear()
        partnerStore.clear()
        customerStore.clear()
        trialDocumentStore.deleteByTrialIds(trialIds)
        scheduledVisitObservationStore.deleteByTrialIds(trialIds)
        scheduledVisitStore.deleteByTrialIds(trialIds)
        // v1shared, not yet: measurementChoiceStore.deleteByTrialIds(trialIds)
        brameTorPictureStore.deleteByTrialIds(trialIds)
        brameTorStore.deleteByTrialIds(trialIds)
        // v1shared, not yet: measurementTypeStore.deleteByTrialIds(trialIds)
        datasetDimensionMetaStore.deleteByTrialIds(trialIds)
        datasetStore.deleteByTrialIds(trialIds)
        trialStore.deleteByTrialIds(trialIds)
        cropVarietyStore.clear()
        // v1shared, not yet: dimensionStore.deleteByTrialIds(trialIds)
        // v1shared, not yet: attributeMetaStore.deleteByTrialIds(trialIds)
        // v1shared, not yet: attributeChoiceListStore.deleteByTrialIds(trialIds)
        // v1shared, not yet: dimensionMetaStore.deleteByTrialIds(trialIds)
        // v1shared, not yet: unitStore.deleteByTrialIds(trialIds)
        // v1shared, not yet: unitSystemStore.deleteByTrialIds(trialIds)
        tenantStore.reset()
        measurementAnalysisJobStore.clear()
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
        // v1shared, not yet: // Runs after deleteStaleRows in the same transaction, so getAll only returns metas of
        // v1shared, not yet: // trials that were not in this sync. Keyed by the dataset id's string form; each value
        // v1shared, not yet: // maps meta id to (measurement type id, value type).
        // v1shared, not yet: val dimMap = brameTorStore.getAll()
            // v1shared, not yet: .groupBy { it.datasetId.toString() }
            // v1shared, not yet: .mapValues { (_, list) ->
                // v1shared, not yet: list.associate { it.id to (it.measurementTypeId to it.valueType) }
            // v1shared, not yet: }

        // Like dimMap, this reads rows left after the delete, i.e. datasets outside this sync.
        val datasetIdToDatasetDimensionMetas =
            (datasetDimensionMetaStore.getAll() as List<DatasetDimensionMeta>).groupBy { it.datasetId }

        val datasetIdToDatasetDimensionMetasFromSource = source.datasetDimensionMetas
            .map { it.toEntity() }
            .groupBy { it.datasetId }

        // Synced entries replace the stored ones of the same dataset.
        val mergedDatasetIdToDatasetDimensionMetas =
            datasetIdToDatasetDimensionMetas + datasetIdToDatasetDimensionMetasFromSource

        val allDatasetIdToDatasetDimensionMetas = mergedDatasetIdToDatasetDimensionMetas
            .mapKeys { (datasetId, _) -> (datasetId as Number).toInt() }
            .mapValues { (_, list) ->
                list.associate { it.dimensionMetaId to it.internalOrder }
            }

        // v1shared, not yet: // Inverse of the map above: position to dimension meta id, e.g. [(meta 7, pos 0), (meta 9,
        // v1shared, not yet: // pos 1)] becomes {0: 7, 1: 9}.
        // v1shared, not yet: val measurementTypeMap = mergedDatasetIdToDatasetDimensionMetas
            // v1shared, not yet: .mapValues { (_, list) ->
                // v1shared, not yet: list.associate { it.position to it.dimensionMetaId }
            // v1shared, not yet: }

        // v1shared, not yet: val unitDimensionsMap = source.measurementMetas
            // v1shared, not yet: .groupBy { it.datasetId }
            // v1shared, not yet: .mapValues { (_, units) ->
                // v1shared, not yet: units.associate {
                    // v1shared, not yet: val unitDimension = it.id
                    // v1shared, not yet: val u = it.measurementTypeId.toInt()
                    // v1shared, not yet: // Value types that ValueType.fromValue does not recognise are treated as TEXT.
                    // v1shared, not yet: // With duplicate ids in one dataset, associate keeps the last.
                    // v1shared, not yet: val templateUnits = ValueType.fromValue(it.valueType) ?: ValueType.TEXT
                    // v1shared, not yet: unitDimension to (u to templateUnits)
                // v1shared, not yet: }
            // v1shared, not yet: }
        // v1shared, not yet: val unitMap = dimMap + unitDimensionsMap

        // Listed once and passed to every fact and extra below.
        val allSourcePictureUrls = fileProvider.fileNames()

        // Inserts run roughly opposite to the delete order: tenant, units and metas first, then
        // trials and datasets, then rows that refer to them, with plots last.
        tenantStore.setSource(source.tenant.toEntity())
        unitSystemStore.addAll(source.unitSystems.map { it.toEntity() })
        unitStore.addAll(units)
        dimensionMetaStore.addAll(dimensionMetas)
        // v1shared, not yet: attributeChoiceListStore.insertAll(source.attributeChoiceList.map { it.toEntity() })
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
        // v1shared, not yet: traitActionStore.upsertAll(source.traitActions.map { it.toEntity() })
        visitStore.addAll(source.visits.map { it.toEntity() })
        treatmentStore.replaceAll(source.treatments.map { it.toEntity() })
        // v1shared, not yet: factStore.insertAll(
            // v1shared, not yet: source.facts.map {
                // v1shared, not yet: // A fact whose dataset has no entry is still written, with empty maps.
                // v1shared, not yet: val dimensionMap = unitMap[it.datasetId] ?: emptyMap()
                // v1shared, not yet: val orderedDimensionTypeMap = measurementTypeMap[it.datasetId.toInt()] ?: emptyMap()

                // v1shared, not yet: it.toEntity(
                    // v1shared, not yet: dimensionMap,
                    // v1shared, not yet: orderedDimensionTypeMap,
                    // v1shared, not yet: allSourcePictureUrls,
                // v1shared, not yet: )
            // v1shared, not yet: },
        // v1shared, not yet: )
        // v1shared, not yet: extraStore.insertAll(
            // v1shared, not yet: source.extras.map {
                // v1shared, not yet: val orderedDimensionTypeMap = measurementTypeMap[it.datasetId.toInt()] ?: emptyMap()

                // v1shared, not yet: it.toEntity(
                    // v1shared, not yet: orderedDimensionTypeMap,
                    // v1shared, not yet: allSourcePictureUrls,
                // v1shared, not yet: )
            // v1shared, not yet: },
        // v1shared, not yet: )
        // Read after datasetStore.upsertAll, so parents of datasets in this sync are included. The v1 answer's plots
        // carry no dataset: each trial's master (plot) dataset, as the OrmLite save takes it.
        val datasetDimensionMetaToDimensionIdMap = datasetStore.querySetIndex() as Map<Int, Int>
        plotStore.addAll(source.plots.map {
            // A dataset with no parent entry gets -1; the order lookup then falls back to an empty
            // map unless some dataset is keyed -1.
            val pID = datasetDimensionMetaToDimensionIdMap[it.trialId.toInt()] ?: -1
            val orderedTraitMap = allDatasetIdToDatasetDimensionMetas[pID] ?: emptyMap()

            it.toEntity(
                pID,
                orderedTraitMap,
            )
        })
        // Each platform keeps its own value.
        val appVersion = if (getPlatform() == Platform.ANDROID) source.minimumAndroidAppVersion else source.minimumIOSAppVersion
        appStateStore.setLimit(appVersion)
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

    // Runs inside the caller's transaction on both paths.
    private fun clearCaches() {
        // v1shared, not yet: dimensionStore.clearCache()
        // v1shared, not yet: plotStore.clearCache()
        // v1shared, not yet: feedbackStore.clearCache()
        // v1shared, not yet: changeReasonLogStore.clearCache()
        // v1shared, not yet: visitStore.clearCache()
        // v1shared, not yet: visitLogStore.clearCache()

        // v1shared, not yet: factStore.clearCache()
        // v1shared, not yet: factLogStore.clearCache()
        // v1shared, not yet: extraStore.clearCache()
        // v1shared, not yet: extraLogStore.clearCache()
    }
}
