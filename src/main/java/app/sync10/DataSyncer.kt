/*
 * Writes server sync responses into the local database through a large set of per-table stores.
 * execute handles the tenant-wide response in one transaction. It first calls the delete, clear
 * and remove methods on the unit, crop variety, partner and customer stores, then writes the
 * tenant record and its lookup lists, then refreshes the feedback store. executeBatch handles one
 * trial at a time. A saved unchanged trial only has its per-trial rows purged, while a changed
 * trial is mapped to models, written inside a transaction, then aggregated and followed by an
 * index task outside that transaction. Both entry points switch to the injected dispatcher before
 * touching any store.
 */
package app.sync10

import app.cash.sqldelight.Transacter
import app.inappmessaging.storage.AckHolder
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.CampaignDao
import app.inappmessaging.storage.ClientStateDao
import app.inappmessaging.storage.ConfigWriter
import app.inappmessaging.storage.ContentProvider
import app.inappmessaging.storage.CountHolder
import app.inappmessaging.storage.CounterDao
import app.inappmessaging.storage.DeliveryDao
import app.inappmessaging.storage.DisplayDao
import app.inappmessaging.storage.EventDao
import app.inappmessaging.storage.EventMarker
import app.inappmessaging.storage.ExperimentDao
import app.inappmessaging.storage.GroupDao
import app.inappmessaging.storage.ImpressionDao
import app.inappmessaging.storage.ItemMarker
import app.inappmessaging.storage.ItemReader
import app.inappmessaging.storage.Lookup
import app.inappmessaging.storage.MapDao
import app.inappmessaging.storage.MetricsDao
import app.inappmessaging.storage.NoteMarker
import app.inappmessaging.storage.ProgressDao
import app.inappmessaging.storage.QueueDao
import app.inappmessaging.storage.RateLimitDao
import app.inappmessaging.storage.ReadMarker
import app.inappmessaging.storage.ReaderMarker
import app.inappmessaging.storage.ReceiptMarker
import app.inappmessaging.storage.RepositoryMarker
import app.inappmessaging.storage.SessionMarker
import app.inappmessaging.storage.SetDao
import app.inappmessaging.storage.StorageDao
import app.inappmessaging.storage.StoreDao
import app.inappmessaging.storage.SyncDao
import app.inappmessaging.storage.TableDao
import app.inappmessaging.storage.TriggerDao
import app.inappmessaging.storage.WriteMarker
import app.trait.action.toTraitAction
import app.database.AggregationEvaluator
import app.database3.DatabaseAnalyzeTask
import app.download.FileNameSource
import app.models.toModel
import app.models.AttributeMetaModel
import app.models.toAttributeMetaModel
import app.models.DimensionMetaModel
import app.models.MeasurementType2
import app.models.BrameTorModel
import app.models.DatasetModel
import app.models.DatasetDimensionMetaModel
import app.models.Observation
import app.models.UnitSystemModel
import com.elberix.evrivel.quicktrialscore.Platform
import platform.getPlatform
import app.models.toUnitModel
import tenant.sync.SyncTenantResponse
import tenant.sync.toDomain
import tenant.sync.toModel
import networking.models.response.toModel
import sync.trial.SyncTrialResponse
import sync.trial.toBrameTorPicture
import sync.trial.toDomain
import sync.trial.toDocument
import sync.trial.toDomainSite
import sync.trial.toDomainTreatment
import sync.trial.toDomainVisitPermission
import sync.trial.toMeasurementChoice
import sync.trial.toMeasurementType
import sync.trial.toObservationModel
import sync.trial.toPlotModel
import sync.trial.toScheduledVisitModel
import sync.trial.toSyncTrial
import sync.trial.toTrialDataset
import sync.trial.toTrialMeasurement
import sync.trial.toTrialVisit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Holds one injected store per table, plus a file-name source, an analyze task, an aggregation
 * evaluator and the dispatcher that every database call runs on. None of these fields is
 * reassigned, so all state lives in the stores themselves.
 */
class DataSyncer(
        private val transacter: Transacter,
        private val tenantStore : ContentProvider,
        private val feedbackStore : DeliveryDao,
        private val trialStore : ExperimentDao,
        private val datasetStore: SetDao,
        private val dimensionMetaStore : TableDao,
        private val dimensionStore : SyncDao,
        private val datasetDimensionMetaStore : CounterDao,
        private val measurementChoiceStore : ItemReader,
        private val brameTorStore : GroupDao,
        private val measurementTypeStore : NoteMarker,
        private val brameTorPictureStore : MapDao,
        private val scheduledVisitObservationStore : CampaignDao,
        private val scheduledVisitStore : ImpressionDao,
        private val trialDocumentStore : SessionMarker,
        private val siteStore : EventDao,
        private val plotStore: AnalyticsDao,
        private val attributeMetaStore : ItemMarker,
        private val attributeChoiceListStore : EventMarker,
        private val staffPermissionStore : ClientStateDao,
        private val treatmentStore : RateLimitDao,
        private val traitActionStore : MetricsDao,
        private val visitStore : StoreDao,
        private val visitLogStore : CountHolder,
        private val factStore : StorageDao,
        private val factLogStore : ProgressDao,
        private val extraStore : QueueDao,
        private val extraLogStore : AckHolder,
        private val changeReasonLogStore : RepositoryMarker,
        private val cropVarietyStore : WriteMarker,
        private val partnerStore : ReaderMarker,
        private val customerStore : Lookup,
        private val countryStore : ReadMarker,
        private val unitStore : TriggerDao,
        private val unitSystemStore : ReceiptMarker,
        private val appStateStore : ConfigWriter,
        private val measurementAnalysisJobStore : DisplayDao,
        private val fileProvider: FileNameSource,
        private val indexHandler : DatabaseAnalyzeTask,
        private val derivedTraitManager : AggregationEvaluator,
        private val dispatcher : CoroutineDispatcher) : BatchExecutor {

    // Applies the tenant response as a single unit of work. Because SQLDelight's transaction rolls
    // back when its block throws, a failure in any step leaves none of the tenant changes written.
    override suspend fun execute(tenantResponse: SyncTenantResponse) {
        withContext(dispatcher) {
            transacter.transaction {
                // importPayload must run before exportPayload. It passes the response's unit,
                // partner and customer ids to the removal calls, and only then are the same lists
                // added back.
                importPayload(tenantResponse)
                exportPayload(tenantResponse)
                // The feedback store is refreshed last, still inside the transaction, after the
                // tenant data has been rewritten.
                flushFeedbackStore()
            }
        }
    }

    // Returns the trial's isSaved flag in both branches. Callers therefore learn whether the
    // trial's rows were written or purged, not whether aggregation ran.
    override suspend fun executeBatch(trialId: Int, trialResponse : SyncTrialResponse, tenantResponse : SyncTenantResponse, recentTrialVisitLogIds : Collection<*>, isCurrentSyncTenantId : Boolean) : Boolean =
        withContext(dispatcher){
            when (trialResponse) {
                is SyncTrialResponse.UnchangedTrial -> {
                    // An unchanged trial that is not saved is left untouched and the method
                    // returns false. When it is saved, only the per-trial purge runs.
                    if (trialResponse.isSaved)
                        transacter.transaction {
                            purgeBefore(trialId)
                        }
                    trialResponse.isSaved
                }
                is SyncTrialResponse.ChangedTrial -> {
                    // Each list below defaults to empty when the response carries no trial. Inside
                    // the map lambdas the trial has already been found non-null. The same lists
                    // feed both the write and the later aggregation.
                    val datasets = trialResponse.trial
                        ?.datasets
                        ?.map { it.toTrialDataset(trialResponse.trial!!.id) }
                        ?: listOf()

                    val measurementMetas = trialResponse.trial
                        ?.measurementMetas
                        ?.map { it.toTrialMeasurement() }
                        ?: listOf()

                    // Scheduled visits are mapped here only for aggregation. applyPullResult maps
                    // them again from the trial itself.
                    val scheduledVisits = trialResponse.trial?.scheduledVisits
                        ?.map { it.toScheduledVisitModel(trialResponse.trial!!.id)}
                        ?: listOf()

                    val obsModels = trialResponse.trial?.scheduledVisitObservations
                        ?.map { it.toObservationModel() }
                        ?: listOf()

                    val dimensionsModels = trialResponse.trial?.dimensionMetas
                        ?.map { it.toDomain() }
                        ?: listOf()

                    val traitModels = trialResponse.trial?.attributeMetas
                        ?.map { it.toAttributeMetaModel() }
                        ?: listOf()

                    val datasetDimensionMetaModels = trialResponse.trial?.datasetDimensionMetas
                        ?.map { it.toDomain() }
                        ?: listOf()

                    // Performs the database write. It returns false without writing anything when
                    // the trial is not saved.
                    val shouldAggregate = startSyncTransaction(trialId, trialResponse,datasets, measurementMetas, obsModels,dimensionsModels,traitModels,datasetDimensionMetaModels,recentTrialVisitLogIds,isCurrentSyncTenantId)
                    // Aggregation depends only on isCurrentSyncTenantId, not on whether the trial
                    // was saved. It runs after startSyncTransaction has committed, using the
                    // tenant's units mapped to models.
                    if (isCurrentSyncTenantId){
                        val units = tenantResponse.units
                            .map { it.toUnitModel() }

                        derivedTraitManager.aggregateAll(datasets,measurementMetas,scheduledVisits,obsModels,dimensionsModels,traitModels,datasetDimensionMetaModels,units)
                    }
                    // Runs the analyze task for every changed trial, outside any transaction,
                    // whatever isSaved was.
                    indexHandler.run()
                    shouldAggregate
                }
            }
        }

    private fun flushFeedbackStore() {
        feedbackStore.refresh()
    }

    // Each call receives only the ids present in the current response, except cropVarietyStore,
    // which is cleared outright. Partner ids are converted with toInt before they are passed.
    private fun importPayload(tenantResponse: SyncTenantResponse) {
        unitStore.deleteTriggers(tenantResponse.units.map { it.id })
        cropVarietyStore.clear()
        partnerStore.removeReadable(tenantResponse.partners.map { it.id.toInt() })
        customerStore.removeAll(tenantResponse.customers.map { it.id })
    }

    // Calls acceptAll with the same log id collection on twenty stores, covering all trial-level
    // tables except facts, extras, visits and their logs. Those four are handled by purgeBefore.
    private fun clearDirtyFlags(recentTrialVisitLogIds : Collection<*>) {
        trialDocumentStore.acceptAll(recentTrialVisitLogIds)
        datasetDimensionMetaStore.acceptAll(recentTrialVisitLogIds)
        traitActionStore.acceptAll(recentTrialVisitLogIds)
        plotStore.acceptAll(recentTrialVisitLogIds)
        staffPermissionStore.acceptAll(recentTrialVisitLogIds)
        siteStore.acceptAll(recentTrialVisitLogIds)
        scheduledVisitObservationStore.acceptAll(recentTrialVisitLogIds)
        scheduledVisitStore.acceptAll(recentTrialVisitLogIds)
        treatmentStore.acceptAll(recentTrialVisitLogIds)
        attributeMetaStore.acceptAll(recentTrialVisitLogIds)
        attributeChoiceListStore.acceptAll(recentTrialVisitLogIds)
        brameTorStore.acceptAll(recentTrialVisitLogIds)
        measurementTypeStore.acceptAll(recentTrialVisitLogIds)
        brameTorPictureStore.acceptAll(recentTrialVisitLogIds)
        measurementChoiceStore.acceptAll(recentTrialVisitLogIds)
        datasetStore.acceptAll(recentTrialVisitLogIds)
        dimensionMetaStore.acceptAll(recentTrialVisitLogIds)
        dimensionStore.acceptAll(recentTrialVisitLogIds)
        trialStore.acceptAll(recentTrialVisitLogIds)
        measurementAnalysisJobStore.acceptAll(recentTrialVisitLogIds)
    }

    // Writes the tenant record and its tenant-wide lookup lists in turn. Crop varieties use
    // replaceAll, while the other lists use addAll.
    private fun exportPayload(tenantResponse: SyncTenantResponse) {
        tenantStore.setSource(tenantResponse.toDomain())

        // Adds the default unit system on every tenant sync, alongside the units from the
        // response.
        unitSystemStore.addAll(listOf(UnitSystemModel.defaultUnitSystem()))
        unitStore.addAll(tenantResponse.units.map { it.toUnitModel() })
        partnerStore.addAll(tenantResponse.partners.map { it.toModel() })
        customerStore.addAll(tenantResponse.customers.map { it.toModel() })
        countryStore.addAll(tenantResponse.countries.map { it.toModel() })
        dimensionMetaStore.addAll(tenantResponse.dimensionMetas.map { it.toModel() })
        dimensionStore.addAll(tenantResponse.dimensions.map { it.toModel() })
        cropVarietyStore.replaceAll(tenantResponse.cropVarieties.map { it.toModel() })
        // Picks the minimum version number for the running platform. Any platform other than
        // ANDROID uses the iOS number.
        val minimumVersionNumber = if (getPlatform() == Platform.ANDROID) {
            tenantResponse.minimumVersion.androidNumber
        } else {
            tenantResponse.minimumVersion.iosNumber
        }
        // Stores the platform-specific minimum version number through setLimit.
        appStateStore.setLimit(minimumVersionNumber)
    }

    // Writes a full changed trial. The model lists arrive pre-mapped from executeBatch, while the
    // remaining trial parts are mapped here. It must run inside the caller's transaction.
    private fun applyPullResult(
        changedTrial: SyncTrialResponse.ChangedTrial,
        datasets: List<DatasetModel>,
        measurementMetas: List<BrameTorModel>,
        observations: List<Observation>,
        dimensionMetas : List<DimensionMetaModel>,
        attributeMetas : List<AttributeMetaModel>,
        datasetDimensionMetas : List<DatasetDimensionMetaModel>
    ) {
        // Returns without writing anything when the response carries no trial, so the caller's
        // purge still runs afterwards.
        val trial = changedTrial.trial ?: return
        // Builds a map of the form datasetId to (dimensionMetaId to internalOrder). For example, a
        // dataset 3 entry with dimension meta 8 at order 2 gives lookup[3][8] = 2. If one dataset
        // repeats a dimension meta, the later entry wins.
        val dimensionOrderLookup = trial.datasetDimensionMetas.groupBy { it.datasetId }.mapValues {
            it.value.associate { x -> x.dimensionMetaId to x.internalOrder }
        }
        // The inverse per-dataset map, internalOrder to dimensionMetaId, which is used when
        // mapping facts and extras.
        val dimensionMetaLookup = trial.datasetDimensionMetas.groupBy { it.datasetId }.mapValues {
            it.value.associate { x -> x.internalOrder to x.dimensionMetaId }
        }
        // Builds a map of the form datasetId to (internalOrder to (meta id, type)). For example,
        // meta 42 in dataset 3 at order 1 with a type that fromValue does not know yields
        // lookup[3][1] = (42, TEXT).
        val measurementLookup = trial.measurementMetas.groupBy { it.datasetId }.mapValues {
            it.value.associate { p -> p.internalOrder to (p.id to (MeasurementType2.fromValue(p.type) ?: MeasurementType2.TEXT)) }
        }
        // The file names are read once and shared by every fact and extra mapping below.
        val files = fileProvider.fileNames()
        // Parse and store the trial
        trialStore.replaceAll(listOf(trial.toSyncTrial()))

        // Most trial tables take replaceAll, while lookup-like tables such as choice lists,
        // dimensions and sites take addAll.
        datasetStore.replaceAll(datasets)
        attributeChoiceListStore.addAll(trial.attributeChoiceLists.map { it.toModel() })
        attributeMetaStore.addAll(attributeMetas)
        dimensionMetaStore.addAll(dimensionMetas)
        dimensionStore.addAll(trial.dimensions.map { it.toDomain() })
        datasetDimensionMetaStore.replaceAll(datasetDimensionMetas)
        measurementTypeStore.addAll(trial.measurementTypes.map { it.toMeasurementType() })
        brameTorStore.replaceAll(measurementMetas)
        brameTorPictureStore.replaceAll(trial.brameTorPictures
            .map { it.toBrameTorPicture() })
        measurementChoiceStore.addAll(trial.measurementChoices.map { it.toMeasurementChoice() })
        siteStore.addAll(trial.sites.map { it.toDomainSite() })
        partnerStore.addAll(trial.partners.map { it.toModel() })
        scheduledVisitStore.replaceAll(trial.scheduledVisits.map { it.toScheduledVisitModel(trial.id) })
        scheduledVisitObservationStore.replaceAll(observations)
        trialDocumentStore.replaceAll(trial.trialDocuments.map { it.toDocument() })
        visitStore.addAll(trial.visits.map { it.toTrialVisit() })
        staffPermissionStore.addAll(trial.permissions.map { it.toDomainVisitPermission(trial.id) })
        treatmentStore.replaceAll(trial.treatments.map { it.toDomainTreatment(trial.id) })
        // A fact or extra whose datasetId has no lookup entry is mapped with empty maps instead of
        // failing.
        // The fact store saves one fact at a time (saveRecord); the extra store's addAll only updates
        // stored extras, so each extra is inserted or replaced (enqueue).
        trial.facts.map { it.toDomain(measurementLookup[it.datasetId] ?: mapOf(), dimensionMetaLookup[it.datasetId] ?: mapOf(), files) }.forEach(factStore::saveRecord)
        // Extras are mapped without the measurement lookup and use only the dimension-meta lookup.
        trial.extras.map { it.toDomain(dimensionMetaLookup[it.datasetId] ?: mapOf(),files) }.forEach(extraStore::enqueue)

        // Parse plots, using the dimension order of the first plot dataset
        val datasetOrderLookup = trial.datasets.associate { it.id to it.order }
        // Chooses the plot-flagged dataset with the lowest order. For example, flagged datasets 5
        // (order 2) and 7 (order 1) give 7. A dataset absent from trial.datasets sorts last
        // through Int.MAX_VALUE.
        val plotOrderDatasetId = trial.datasetDimensionMetas.filter { it.shouldUseForPlot }
            .map { it.datasetId }
            .distinct()
            .minByOrNull { datasetOrderLookup[it] ?: Int.MAX_VALUE }

        // When no dataset dimension meta is flagged for plots, no plots are stored for this trial.
        if (plotOrderDatasetId != null) {
            val plots = trial.plots.map { it.toPlotModel(dimensionOrderLookup[plotOrderDatasetId] ?: mapOf(), plotOrderDatasetId) }
            plotStore.addAll(plots)
        }

        // Trait actions are replaced only when the response includes them. A null list leaves the
        // stored actions as they are.
        trial.traitActions?.let {
            traitActionStore.replaceAll(it.map { it.toTraitAction() })
        }
    }

    // Passes the trial id to nine fact, extra, visit, log, plot, dimension and change-reason
    // stores. Both branches of executeBatch call it.
    private fun purgeBefore(trialId: Int) {
        changeReasonLogStore.selectAt(trialId)
        plotStore.deleteAnalyticsById(trialId)
        dimensionStore.removeAt(trialId)
        factStore.trimStorage(trialId)
        factLogStore.selectAt(trialId)
        extraStore.removeAt(trialId)
        extraLogStore.selectAt(trialId)
        visitStore.removeAt(trialId)
        visitLogStore.removeAt(trialId)
    }

    // Returns the trial's isSaved flag. When that flag is false, it writes nothing and opens no
    // transaction.
    private fun startSyncTransaction(trialId: Int, changedTrial: SyncTrialResponse.ChangedTrial, datasets: List<DatasetModel>, measurementMetas: List<BrameTorModel>, observations: List<Observation>, dimensionMetas : List<DimensionMetaModel>, attributeMetas : List<AttributeMetaModel>, datasetDimensionMetas : List<DatasetDimensionMetaModel>, recentTrialVisitLogIds : Collection<*>, isCurrentSyncTenantId : Boolean) : Boolean {
        if(!changedTrial.isSaved){
            return false
        }
        transacter.transaction {
            // Acceptance, the optional full write and the purge share one transaction, so they
            // commit or roll back together.
            clearDirtyFlags(recentTrialVisitLogIds)
            // Trials from a tenant other than the current one get the acceptance and purge but not
            // the full write.
            if(isCurrentSyncTenantId){
                applyPullResult(changedTrial,datasets,measurementMetas,observations,dimensionMetas,attributeMetas,datasetDimensionMetas)
            }
            // The purge runs after applyPullResult inside the same transaction. The order matters
            // because it acts on fact, extra, visit and plot rows that applyPullResult may have
            // just written for this trial.
            purgeBefore(trialId)
        }
        return true
    }
}
