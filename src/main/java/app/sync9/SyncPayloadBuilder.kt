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
import app.plot.db.FactForSyncMapper
import app.sync5.DimensionMapCacheFactory
import app.sync5.DimensionModelMapper
import app.sync5.ExtraModelMapper
import app.sync5.SyncDataRequest
import app.sync5.SyncDataRequestFactLogMapper
import app.sync5.toExtraApiModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import networking.request.ChangeReasonLogMapper
import networking.request.FeedbackLogMapper
import networking.request.SyncBackTokenMapper
import networking.request.VisitAPIModelMapper
import networking.request.VisitLogAPIModelMapper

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
        SubmitResolver {
    /**
     * Both values are read once here, so submit keeps sending them even if the providers change
     * later.
     */
    private val deviceInfo = deviceInfoProvider.client
    private val appVersion = appVersionProvider.primaryValue

    /**
     * Delegates entirely to syncUploadRequestProvider; the cached deviceInfo and appVersion above
     * are not used on this path.
     */
    override fun resolve(securityVersion: Int) =
        syncUploadRequestProvider.resolve(securityVersion)

    override suspend fun submit(isSchemaTruncated:Boolean) =
        withContext(dispatcher) {
            // A single cache per submit is shared by the fact and fact-log mappers.
            val cache = syncRequestCacheFactory.createCache()
            // A missing user throws IllegalStateException and aborts the whole submit, because
            // user.email tags facts, extras and their logs.
            val user = userStore.get() ?: error("user not found")
            val dimensions = dimensionStore.getForSync()
            // A list of dimension ids, used as the key set for the three metadata queries below.
            val existingDimensionMapById = dimensions.map { it.id }
            val brameTorMapById = datasetDimensionMetaStore.queryCountsByNames(existingDimensionMapById)
            val metaGroupMapByDimensionId = brameTorStore.queryGroupsByKeys(existingDimensionMapById)
            // Matched per dimension by linear search; the first entry with an equal id wins, and
            // none gives null.
            val physical_location_meta_list = siteStore.listEventsByKeys(existingDimensionMapById)
            val facts = factStore.getForSync()
            // associateBy keeps the last fact when ids repeat; the same holds for extraMapById.
            val factsMapById = facts.associateBy { it.id }
            val factList = factLogStore.getForSync()
            val extras = extraStore.getForSync()
            val extraMapById = extras.associateBy { it.id }
            val extraLogList = extraLogStore.getForSync()
            val visitList = visitStore.getForSync()
            val visitLogList = visitLogStore.getForSync()
            val plotList = plotStore.getForSync()
            val changeReasonLogList = changeReasonLogStore.getForSync()
            val feedbackList = feedbackStore.getForSync()

            // Refresh lists and sync-back tokens are loaded only for a truncated schema; otherwise
            // empty lists are sent, not omitted.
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
            val updatedTrialsBack =
                    when {
                        isSchemaTruncated -> plotStore.getForRefresh()
                        else -> emptyList()
                    }
            val syncBackTokenList =
                    when {
                        isSchemaTruncated -> trialStore.getSyncBackTokens()
                        else -> emptyList()
                    }

            // Fact id to treatment, supplied as the dimensionMap of each fact log entry.
            val factToTrialMapById = facts.associate { it.id to it.treatment }
            val dimension_request_data_list = dimensions.map { dimension ->
                DimensionModelMapper.toModel(
                        it = dimension,
                        brameTorList = brameTorMapById[dimension.id],
                        metaGroups = metaGroupMapByDimensionId[dimension.id],
                        physicalLocationMeta = physical_location_meta_list.firstOrNull { it.id == dimension.id }
                )
            }
            val facts_for_sync_data_list = facts.map {
                FactForSyncMapper.toFactModel(it, user.email, cache)
            }
            // log entries whose fact has no dimension map are left out
            val factLogList = factList.mapNotNull {
                // The filter key is reference.factId, while trialId and referenceDimensionId come
                // from a lookup by data.id, so those two can be null even when the entry is kept.
                // get returns null for an unknown id and for a stored null alike, so either drops
                // the entry.
                val dimensionMap = factToTrialMapById[it.reference.factId]
                if (dimensionMap != null) {
                    SyncDataRequestFactLogMapper.toFactLog(
                            element = it,
                            cache = cache,
                            dimensionMap = dimensionMap,
                            trialId = factsMapById[it.data.id]?.treatmentId,
                            referenceDimensionId = factsMapById[it.data.id]?.referenceDimensionId,
                            email = user.email
                    )
                } else {
                    null
                }
            }
            val extra_data_list = extras.map {
                ExtraModelMapper.toExtraModel(it, user.email)
            }
            // referenceDimensionId is null when the log's extra is not among the extras read for
            // this sync.
            val extra_log_list = extraLogList.map { logItem ->
                toExtraApiModel(logItem, user.email, extraMapById[logItem.data.id]?.referenceDimensionId)
            }
            val visitApiModelList = visitList.map {
                VisitAPIModelMapper.toVisitAPIModel(it)
            }
            val visitLogApiModelList = visitLogList.map {
                VisitLogAPIModelMapper.toVisitLogAPIModel(it)
            }
            // Plots are sent as read from the store, without an API mapper.
            val plotApiList = plotList
            val changeReasonLogApiList = changeReasonLogList.map {
                ChangeReasonLogMapper.toApiModel(it)
            }
            val feedbackLogList = feedbackList.map {
                FeedbackLogMapper.toApiModel(it)
            }
            val syncBackTokenList2 = syncBackTokenList.map {
                SyncBackTokenMapper.toApiModel(it)
            }
            SyncDataRequest(
                    appVersion = appVersion,
                    client = deviceInfo,
                    dimensions = dimension_request_data_list,
                    facts_for_sync = facts_for_sync_data_list,
                    fact_log_list = factLogList,
                    extras = extra_data_list,
                    extra_log_list = extra_log_list,
                    visit_log_list = visitApiModelList,
                    visitation_log_list = visitLogApiModelList,
                    plot_list = plotApiList,
                    change_reason_log_list = changeReasonLogApiList,
                    feedback_list = feedbackLogList,
                    visit_log_refresh_list = updatedVisitsBack,
                    fact_log_refresh_list = updatedFactsBack,
                    extra_log_refresh_list = updatedExtrasBack,
                    plot_refresh_list = updatedTrialsBack,
                    sync_back_token_list = syncBackTokenList2
            )
        }
}
