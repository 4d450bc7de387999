/*
 * Assembles one sync upload request from local storage. submit reads the rows each store returns
 * for sync on the injected dispatcher and converts them to API models. It packs them with the
 * device description and app version into a single SyncDataRequest. When its flag is true it also
 * adds the refresh lists and sync-back tokens; otherwise those fields are empty lists. create is a
 * blocking wrapper around submit, and resolve hands the file-upload confirmation off to the
 * injected Resolver.
 */
package app.sync9

import app.auth.AppCredentials
import app.auth.ClientProvider
import app.inappmessaging.storage.AckHolder
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.CountHolder
import app.inappmessaging.storage.CounterDao
import app.inappmessaging.storage.DeliveryDao
import app.inappmessaging.storage.EventDao
import app.inappmessaging.storage.ExperimentDao
import app.inappmessaging.storage.GroupDao
import app.inappmessaging.storage.ListenerHolder
import app.inappmessaging.storage.ProgressDao
import app.inappmessaging.storage.QueueDao
import app.inappmessaging.storage.RepositoryMarker
import app.inappmessaging.storage.StorageDao
import app.inappmessaging.storage.StoreDao
import app.inappmessaging.storage.SyncDao
import app.models.SiteModel
import app.plot.db.toFactModel
import app.sync5.DimensionMapCacheFactory
import app.sync5.toModel
import app.sync5.toExtraModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.AndroidDevice
import com.elberix.evrivel.quicktrialscore.networking.models.request.IOSDevice
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequest
import app.sync5.toFactLog
import app.sync5.toExtraApiModel
import com.belvania.fieldtrials.sync.infrastructure.SyncRequestCreator
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import networking.request.ChangeReasonLogMapper
import networking.request.FeedbackLogMapper
import networking.request.SyncBackTokenMapper
import networking.request.VisitAPIModelMapper
import networking.request.VisitLogAPIModelMapper

/**
 * Device and app version are read from their providers only during construction; every other
 * dependency is kept for use on each submit call.
 */
class SyncPayloadBuilder(appVersionProvider: AppCredentials,
                         deviceInfoProvider: ClientProvider,
                         private val syncRequestCacheFactory: DimensionMapCacheFactory,
                         private val dimensionStore: SyncDao,
                         private val datasetDimensionMetaStore: CounterDao,
                         private val brameTorStore: GroupDao,
                         private val siteStore: EventDao,
                         private val factStore: StorageDao,
                         private val factLogStore: ProgressDao,
                         private val extraStore: QueueDao,
                         private val extraLogStore: AckHolder,
                         private val visitStore: StoreDao,
                         private val visitLogStore: CountHolder,
                         private val plotStore: AnalyticsDao,
                         private val changeReasonLogStore: RepositoryMarker,
                         private val feedbackStore: DeliveryDao,
                         private val trialStore: ExperimentDao,
                         private val userStore: ListenerHolder,
                         private val syncUploadRequestProvider: Resolver,
                         private val dispatcher: CoroutineDispatcher) :
        SubmitResolver, SyncRequestCreator {
    /**
     * Converts the provider's client into the request-model device of the same platform, copying
     * type, identifier and version; as an expression this when must be exhaustive, so a new client
     * subtype needs a branch here.
     */
    private val deviceInfo = when (val client = deviceInfoProvider.client) {
        is networking.request.AndroidDevice -> AndroidDevice(client.deviceType, client.identifier, client.version)
        is networking.request.IOSDevice -> IOSDevice(client.deviceType, client.identifier, client.version)
    }
    /**
     * Read once, so a change in the provider's value after construction is not seen by later
     * requests.
     */
    private val appVersion = appVersionProvider.primaryValue

    /**
     * Pure delegation: the upload-confirmation request comes from the injected Resolver, not from
     * the data this class builds.
     */
    override fun resolve(numberOfUploadedFiles: Int) =
        syncUploadRequestProvider.resolve(numberOfUploadedFiles)

    /** The built v1 run (ActualSyncService) asks for its request on its own thread. */
    override fun create(syncBack: Boolean) = runBlocking { submit(syncBack) }

    /**
     * The flag is the value create passes as syncBack; withContext runs all store reads and
     * mapping on the injected dispatcher and returns the request built at the end of the block.
     */
    override suspend fun submit(isSchemaTruncated:Boolean) =
        withContext(dispatcher) {
            // A new cache per call, passed to both toFactModel and toFactLog, so the two
            // conversions share it within one request but nothing carries over between requests.
            val cache = syncRequestCacheFactory.createCache()
            // A missing user throws IllegalStateException and aborts the whole build; when called
            // through create, runBlocking rethrows it.
            val user = userStore.get() ?: error("user not found")
            val dimensions = dimensionStore.getForSync()
            val dimensionIds = dimensions.map { it.id }
            @Suppress("UNCHECKED_CAST")
            val datasetDimensionMetaIdsByDimension = datasetDimensionMetaStore.queryCountsByNames(dimensionIds) as Map<String, List<Int>>
            @Suppress("UNCHECKED_CAST")
            val brameTorIdsByDimension = brameTorStore.queryGroupsByKeys(dimensionIds) as Map<String, List<Int>>
            @Suppress("UNCHECKED_CAST")
            val siteModels = siteStore.listEventsByKeys(dimensionIds) as List<SiteModel>
            val facts = factStore.getForSync()
            // On duplicate ids the later fact wins, both here and in factDimensions.
            val factsMapById = facts.associateBy { it.id }
            val factLogEntries = factLogStore.getForSync()
            val extras = extraStore.getForSync()
            val extraMapById = extras.associateBy { it.id }
            val extraLogList = extraLogStore.getForSync()
            val visitList = visitStore.getForSync()
            val visitLogList = visitLogStore.getForSync()
            val plotList = plotStore.getForSync()
            val changeReasonLogList = changeReasonLogStore.getForSync()
            val feedbackList = feedbackStore.getForSync()

            // The refresh lists go into the request exactly as the stores return them, with no API
            // mapping; with the flag false they are empty lists, not null.
            val updatedVisitsBack =
                    when {
                        isSchemaTruncated -> visitStore.getForRefresh()
                        else -> emptyList()
                    }
            val updatedFactsBack =
                    when {
                        isSchemaTruncated -> factStore.getForRefresh()
                        else -> emptyList()
                    }
            val updatedExtrasBack =
                    when {
                        isSchemaTruncated -> extraStore.getForRefresh()
                        else -> emptyList()
                    }
            val updatedPlotsBack =
                    when {
                        isSchemaTruncated -> plotStore.getForRefresh()
                        else -> emptyList()
                    }
            val syncBackTokenList =
                    when {
                        // Unlike the refresh lists, tokens are mapped to API models further down.
                        isSchemaTruncated -> trialStore.getSyncBackTokens()
                        else -> emptyList()
                    }

            // Fact id to its dimensions, supplied as the dimensionMap of each fact log entry.
            val factDimensions = facts.associate { it.id to it.dimensions }
            // A dimension with no entry in either id map gets null for that argument; site is the
            // first SiteModel with the same id, found by a linear scan for each dimension.
            val dimensionApiList = dimensions.map { dimension ->
                dimension.toModel(
                        addToDdms = datasetDimensionMetaIdsByDimension[dimension.id],
                        addToMms = brameTorIdsByDimension[dimension.id],
                        site = siteModels.firstOrNull { it.id == dimension.id }
                )
            }
            val factApiList = facts.map {
                it.toFactModel(user.email, cache)
            }
            // log entries whose fact has no dimension map are left out
            val factLogList = factLogEntries.mapNotNull {
                // The filter key is log.sourceId, while treatmentId and referenceDimensionId come
                // from a lookup by data.id, so those two can be null even when the entry is kept.
                // get returns null for an unknown id and for a stored null alike, so either drops
                // the entry.
                val dimensionMap = factDimensions[it.log.sourceId]
                // Example: facts with ids a and b and log entries whose sourceId is a and c give
                // one fact log, for a; the c entry is dropped.
                if (dimensionMap != null) {
                    it.toFactLog(
                            cache = cache,
                            dimensions = dimensionMap,
                            treatmentId = factsMapById[it.data.id]?.treatmentId,
                            referenceDimensionId = factsMapById[it.data.id]?.referenceDimensionId,
                            userEmail = user.email
                    )
                } else {
                    null
                }
            }
            val extraApiList = extras.map {
                it.toExtraModel(user.email)
            }
            // referenceDimensionId is null when the log's data id is not among the extras read for
            // this sync.
            val extraLogApiList = extraLogList.map { logItem ->
                logItem.toExtraApiModel(user.email, extraMapById[logItem.data.id]?.referenceDimensionId)
            }
            val visitApiModelList = visitList.map {
                VisitAPIModelMapper.toVisitAPIModel(it)
            }
            val visitLogApiModelList = visitLogList.map {
                VisitLogAPIModelMapper.toVisitLogAPIModel(it)
            }
            // Plots are sent as read, with no mapping.
            val plotApiList = plotList
            val changeReasonLogApiList = changeReasonLogList.map {
                ChangeReasonLogMapper.toApiModel(it)
            }
            val feedbackLogList = feedbackList.map {
                FeedbackLogMapper.toApiModel(it)
            }
            val syncBackTokenApiList = syncBackTokenList.map {
                SyncBackTokenMapper.toApiModel(it)
            }
            // device and appVersion are the values fixed at construction; every list field holds a
            // list built above, possibly empty.
            SyncDataRequest(
                    appVersion = appVersion,
                    device = deviceInfo,
                    dimensions = dimensionApiList,
                    facts = factApiList,
                    factLogs = factLogList,
                    extras = extraApiList,
                    extraLogs = extraLogApiList,
                    visits = visitApiModelList,
                    visitLogs = visitLogApiModelList,
                    plots = plotApiList,
                    changeReasonLogs = changeReasonLogApiList,
                    feedbacks = feedbackLogList,
                    syncBackVisits = updatedVisitsBack,
                    syncBackFacts = updatedFactsBack,
                    syncBackExtras = updatedExtrasBack,
                    syncBackPlots = updatedPlotsBack,
                    syncBackTokens = syncBackTokenApiList
            )
        }
}
