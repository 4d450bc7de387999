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
import networking.request.ChangeReasonLogMapper
import networking.request.ConfirmFileUploadFinishedRequest
import networking.request.FeedbackMapper
import networking.request.VisitAPIModelMapper
import networking.request.VisitLogAPIModelMapper
import com.elberix.evrivel.quicktrialscore.networking.models.request.SyncTenantRequest
import app.sync5.DimensionMapCacheFactory
import app.sync6.SyncDataRequestFactory
import app.sync6.SyncTrialRequest
import app.sync6.SyncTrialRequestDimensionMapper
import app.sync6.SyncTrialRequestExtraLogMapper
import app.sync6.SyncTrialRequestExtraMapper
import app.auth.AppCredentials
import app.auth.ClientProvider
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import app.plot.db.FactForSyncMapper

/**
 * Builds upload request bodies from the local stores. The suspend builders run their reads on the
 * given dispatcher.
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
     * Sends every stored feedback, with no filter by id.
     */
    override suspend fun submitAll(uploadOnly: Boolean): SyncTenantRequest = withContext(dispatcher) {
        return@withContext SyncTenantRequest(
            deviceInfoProvider.client,
            feedbackStore.snapshot().map {
                FeedbackMapper.toApiModel(it)
            },
            uploadOnly
        )
    }

    override suspend fun submitAt(
        id: Int,
        uploadOnly: Boolean
    ): SyncTrialRequest = withContext(dispatcher) {
        // A fresh cache per call, shared by the fact and fact-log mapping of this one request
        // only.
        val cache = syncRequestCacheFactory.createCache()
        val holder: ListenerHolder = userStore
        val usr: UserModel? = holder.get()
        // Fails before any store is read if no user is stored. The email is needed by facts,
        // factsLog, extras and extrasLog.
        val user = usr ?: throw IllegalStateException("user not found")
        val dimensionModels = dimensionStore.getPage(id)
        // These ids key the version, group and event lookups. A dimension missing from any of them
        // reaches the mapper as null.
        val dimensionIds = dimensionModels.map { it.id }
        val versionMap = datasetDimensionMetaStore.queryCountsByNames(dimensionIds)
        val dimensionMap = brameTorStore.queryGroupsByKeys(dimensionIds)
        val datasetModels = siteStore.listEventsByKeys(dimensionIds)
        val analyticsModels = plotStore.listAnalyticsById(id)
        val visitModels = visitStore.getPage(id)
        val visitLogModels = visitLogStore.getPage(id)
        val factModels = factStore.listStorageById(id)
        // associateBy keeps the last model for a repeated id, and the same holds for
        // extraModelMap.
        val factModelMap = factModels.associateBy { it.id }
        val factLogModels = factLogStore.getPage(id)
        val extraModels = extraStore.getPage(id)
        val extraModelMap = extraModels.associateBy { it.id }
        val extraLogModels = extraLogStore.getPage(id)
        val changeReasonLogModels = changeReasonLogStore.getPage(id)
        // Maps each fact id to its dimensions. A fact log whose model.model.id has no entry here
        // is left out of factsLog, so logs for facts outside this id's facts are never sent.
        val defaultTrialId = factModels.associate { it.id to it.dimensions }

        val uploadRequest = SyncTrialRequest(
            client = deviceInfoProvider.client,
            version = appVersionProvider.primaryValue,
            uploadOnly = uploadOnly,
            dimensions = dimensionModels.map { model ->
                SyncTrialRequestDimensionMapper.toDimensionModel(
                    model,
                    versionMap[model.id],
                    dimensionMap[model.id],
                    datasetModels.firstOrNull { it.id == model.id }
                )
            },
            analytics = analyticsModels,
            visits = visitModels.map { model ->
                VisitAPIModelMapper.toVisitAPIModel(model = model)
            },
            visitsLog = visitLogModels.map { model ->
                VisitLogAPIModelMapper.toVisitLogAPIModel(model = model)
            },
            facts = factModels.map { model ->
                FactForSyncMapper.toSyncModel(
                    model = model,
                    email = user.email,
                    cache = cache
                )
            },
            factsLog = factLogModels.mapNotNull { model ->
                val trialId = defaultTrialId[model.model.id] ?: return@mapNotNull null
                // Looked up by data.id rather than model.id. If there is no match, treatmentId and
                // trialId go to the factory as null, and the entry is still sent.
                val result = factModelMap[model.data.id]
                SyncDataRequestFactory.toSyncDataRequest(
                    model,
                    cache,
                    trialId,
                    result?.treatmentId,
                    result?.trialId,
                    user.email
                )
            },
            extras = extraModels.map { model ->
                SyncTrialRequestExtraMapper.toExtraModel(
                    model = model,
                    email = user.email
                )
            },
            extrasLog = extraLogModels.map { ack ->
                SyncTrialRequestExtraLogMapper.toSyncModel(
                    ack = ack,
                    email = user.email,
                    remoteId = extraModelMap[ack.data.id]?.remoteId
                )
            },
            changeReasonsLog = changeReasonLogModels.map { model ->
                ChangeReasonLogMapper.toApiModel(changeReasonLogModel = model)
            }
        )
        return@withContext uploadRequest
    }

    /**
     * Runs on the caller's thread, not the dispatcher.
     */
    override fun resolve(id: Int): ConfirmFileUploadFinishedRequest = syncUploadRequestProvider.resolve(id)
}
