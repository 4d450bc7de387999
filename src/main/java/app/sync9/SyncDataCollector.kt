/*
 * Builds the upload payloads for sync from locally stored data. submitAll wraps a feedback
 * snapshot in a tenant request. submitAt reads every store for one id, converts the rows to API
 * models and assembles a SyncTrialRequest. resolve hands its count straight to the injected
 * Resolver. Both submit methods run their store reads on the injected dispatcher through
 * withContext, cast the untyped store results to the expected model types, and pass uploadOnly
 * through unchanged.
 */
package app.sync9

import app.inappmessaging.storage.AckHolder
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.CountHolder
import app.inappmessaging.storage.CounterDao
import app.inappmessaging.storage.DeliveryDao
import app.inappmessaging.storage.EventDao
import app.inappmessaging.storage.GroupDao
import app.inappmessaging.storage.ListenerHolder
import app.inappmessaging.storage.ProgressDao
import app.inappmessaging.storage.QueueDao
import app.inappmessaging.storage.RepositoryMarker
import app.inappmessaging.storage.StorageDao
import app.inappmessaging.storage.StoreDao
import app.inappmessaging.storage.SyncDao
import app.models.UserModel
import app.models.ChangeReasonModel
import app.models.DimensionModel
import app.models.ExtraLogModel
import app.models.ExtraModel
import app.models.FactLogModel
import app.models.FeedbackModel
import app.models.SiteModel
import app.models.VisitLogModel
import app.models.VisitModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequestPlotAPIModel
import networking.request.ConfirmFileUploadFinishedRequest
import networking.request.toFeedbackApiModel
import networking.request.toApiModel
import networking.request.toVisitAPIModel
import networking.request.toVisitLogAPIModel
import networking.request.SyncTenantRequest
import app.sync5.DimensionMapCacheFactory
import app.sync6.SyncDataRequestFactory
import app.sync6.SyncTrialRequest
import app.sync6.toDimensionModel
import app.sync6.toExtraModel
import app.sync6.toSyncModel
import app.auth.AppCredentials
import app.auth.ClientProvider
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import app.plot.db.FactForSyncModel
import app.plot.db.toSyncModel

/**
 * The stores are injected behind storage interfaces whose names do not match what they hold. The
 * field names say which data each store supplies, and submitAt reads each of them once per call.
 */
class SyncDataCollector(
    private val appVersionProvider: AppCredentials,
    private val deviceInfoProvider: ClientProvider,

    private val changeReasonLogStore: RepositoryMarker,
    private val datasetDimensionMetaStore: CounterDao,
    private val brameTorStore: GroupDao,
    private val siteStore: EventDao,
    private val dimensionStore: SyncDao,
    private val extraStore: QueueDao,
    private val extraLogStore: AckHolder,
    private val factStore: StorageDao,
    private val factLogStore: ProgressDao,
    private val feedbackStore: DeliveryDao,
    private val plotStore: AnalyticsDao,
    private val visitStore: StoreDao,
    private val visitLogStore: CountHolder,
    private val userStore: ListenerHolder,

    private val syncRequestCacheFactory: DimensionMapCacheFactory,
    private val syncUploadRequestProvider: Resolver,
    private val dispatcher: CoroutineDispatcher
) : BatchResolver {
    /**
     * Takes the whole feedback snapshot rather than a page by id, so every feedback row the store
     * returns is converted and sent. An empty snapshot still produces a request, with an empty
     * feedback list.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun submitAll(uploadOnly: Boolean): SyncTenantRequest = withContext(dispatcher) {
        return@withContext SyncTenantRequest(
            deviceInfoProvider.client,
            (feedbackStore.snapshot() as List<FeedbackModel>).map {
                it.toFeedbackApiModel()
            },
            uploadOnly
        )
    }

    /**
     * Gathers the data for one id: the dimensions, their metadata, groups and sites, then the
     * plots, visits, facts, extras, change reasons and their logs. It converts each of these and
     * returns them in a single request. One cache from the factory is shared by the fact
     * conversion and the fact-log conversion.
     */
    override suspend fun submitAt(
        id: Int,
        uploadOnly: Boolean
    ): SyncTrialRequest = withContext(dispatcher) {
        // The stores' Java interfaces hand out raw lists and maps; their implementations fill
        // them with these models.
        @Suppress("UNCHECKED_CAST")
        val cache = syncRequestCacheFactory.createCache()
        val usr: UserModel? = userStore.get()
        // A missing user aborts the call with IllegalStateException. This happens after the cache
        // is created but before any page is read, because the user's email is needed by every
        // fact, fact log, extra and extra log.
        val user = usr ?: throw IllegalStateException("user not found")
        val dimensionModels = dimensionStore.getPage(id) as List<DimensionModel>
        // These dimension ids are the keys for the metadata, group and site lookups below. A
        // dimension whose id has no entry in a lookup gets null for that part when it is
        // converted.
        val dimensionIds = dimensionModels.map { it.id }
        val datasetDimensionMetaIdsByDimension = datasetDimensionMetaStore.queryCountsByNames(dimensionIds) as Map<String, List<Int>>
        val brameTorIdsByDimension = brameTorStore.queryGroupsByKeys(dimensionIds) as Map<String, List<Int>>
        // Sites are matched to dimensions by equal id, and only the first match is used. For
        // example, if sites with ids 4, 4 and 9 come back for dimensions 4 and 9, dimension 4 gets
        // the first site with id 4.
        val siteModels = siteStore.listEventsByKeys(dimensionIds) as List<SiteModel>
        val plotModels = plotStore.listAnalyticsById(id) as List<SyncTrialRequestPlotAPIModel>
        val visitModels = visitStore.getPage(id) as List<VisitModel>
        val visitLogModels = visitLogStore.getPage(id) as List<VisitLogModel>
        @Suppress("UNCHECKED_CAST")
        val factModels = factStore.listStorageById(id) as List<FactForSyncModel>
        // associateBy keeps the last fact when two share an id. The map is keyed by fact id and is
        // read for fact logs through data.id.
        val factModelMap = factModels.associateBy { it.id }
        val factLogModels = factLogStore.getPage(id) as List<FactLogModel>
        val extraModels = extraStore.getPage(id) as List<ExtraModel>
        // When extra ids repeat, the last extra wins. An extra log whose data.id matches no extra
        // is still sent, with a null referenceDimensionId.
        val extraModelMap = extraModels.associateBy { it.id }
        val extraLogModels = extraLogStore.getPage(id) as List<ExtraLogModel>
        val changeReasonLogModels = changeReasonLogStore.getPage(id) as List<ChangeReasonModel>
        // Maps each fact id to its dimensions. A fact log whose logged fact (log.sourceId) has no entry here
        // is left out of factsLog, so logs for facts outside this id's facts are never sent.
        val factDimensions = factModels.associate { it.id to it.dimensions }

        // Device and app version are read from the providers on every call. Plots are passed
        // through as already-built API models, while every other list is converted element by
        // element in store order.
        return@withContext SyncTrialRequest(
            device = deviceInfoProvider.client,
            appVersion = appVersionProvider.primaryValue,
            uploadOnly = uploadOnly,
            dimensions = dimensionModels.map { model ->
                model.toDimensionModel(
                    datasetDimensionMetaIdsByDimension[model.id],
                    brameTorIdsByDimension[model.id],
                    siteModels.firstOrNull { it.id == model.id }
                )
            },
            plots = plotModels,
            visits = visitModels.map { model ->
                model.toVisitAPIModel()
            },
            visitLogs = visitLogModels.map { model ->
                model.toVisitLogAPIModel()
            },
            facts = factModels.map { model ->
                model.toSyncModel(
                    userEmail = user.email,
                    cache = cache
                )
            },
            factLogs = factLogModels.mapNotNull { model ->
                val dimensions = factDimensions[model.log.sourceId] ?: return@mapNotNull null
                // Looked up by data.id rather than model.id. If there is no match, treatmentId and
                // referenceDimensionId go to the factory as null, and the entry is still sent.
                val fact = factModelMap[model.data.id]
                // The factory receives the log, the shared cache, the dimensions of the logged
                // fact, and the treatment and reference dimension of the fact matched by data.id.
                SyncDataRequestFactory.toSyncDataRequest(
                    model,
                    cache,
                    dimensions,
                    fact?.treatmentId,
                    fact?.referenceDimensionId,
                    user.email
                )
            },
            extras = extraModels.map { model ->
                model.toExtraModel(
                    userEmail = user.email
                )
            },
            extraLogs = extraLogModels.map { extraLog ->
                extraLog.toSyncModel(
                    userEmail = user.email,
                    referenceDimensionId = extraModelMap[extraLog.data.id]?.referenceDimensionId
                )
            },
            changeReasons = changeReasonLogModels.map { model ->
                model.toApiModel()
            }
        )
    }

    /**
     * Delegates directly to the upload request provider. Unlike the submit methods, it does not
     * switch to the dispatcher.
     */
    override fun resolve(numberOfUploadedFiles: Int): ConfirmFileUploadFinishedRequest = syncUploadRequestProvider.resolve(numberOfUploadedFiles)
}
