package app.sync9

import app.inappmessaging.storage.AckHolder
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.CountHolder
import app.inappmessaging.storage.DeliveryDao
import app.inappmessaging.storage.ExperimentDao
import app.inappmessaging.storage.ProgressDao
import app.inappmessaging.storage.QueueDao
import app.inappmessaging.storage.RepositoryMarker
import app.inappmessaging.storage.StorageDao
import app.inappmessaging.storage.StoreDao
import app.inappmessaging.storage.SyncDao
import app.models.ChangeReasonModel
import app.models.DimensionModel
import app.models.ExtraLogModel
import app.models.ExtraModel
import app.models.FactLogModel
import app.models.FeedbackModel
import app.models.SyncBackTokenModel
import app.models.VisitLogModel
import app.models.VisitModel

/*
 * The reads SyncPayloadBuilder makes, under the names the stores give them: each store's snapshot() is its getForSync
 * query (every trial's rows waiting in preparing_for_sync), its *Entries() the history ids the sync-back lists send,
 * and the trial store's listExperiments() the trials' sync-back tokens.
 */

@Suppress("UNCHECKED_CAST")
fun SyncDao.getForSync() = snapshot() as List<DimensionModel>

@Suppress("UNCHECKED_CAST")
fun ProgressDao.getForSync() = snapshot() as List<FactLogModel>

@Suppress("UNCHECKED_CAST")
fun QueueDao.getForSync() = snapshot() as List<ExtraModel>

@Suppress("UNCHECKED_CAST")
fun AckHolder.getForSync() = snapshot() as List<ExtraLogModel>

@Suppress("UNCHECKED_CAST")
fun StoreDao.getForSync() = snapshot() as List<VisitModel>

@Suppress("UNCHECKED_CAST")
fun CountHolder.getForSync() = snapshot() as List<VisitLogModel>

@Suppress("UNCHECKED_CAST")
fun RepositoryMarker.getForSync() = snapshot() as List<ChangeReasonModel>

@Suppress("UNCHECKED_CAST")
fun DeliveryDao.getForSync() = snapshot() as List<FeedbackModel>

@Suppress("UNCHECKED_CAST")
fun StoreDao.getForRefresh() = listAllEntries() as List<String>

@Suppress("UNCHECKED_CAST")
fun StorageDao.getForRefresh() = listStorageEntries() as List<String>

@Suppress("UNCHECKED_CAST")
fun AnalyticsDao.getForRefresh() = listAnalyticsEntries() as List<String>

@Suppress("UNCHECKED_CAST")
fun ExperimentDao.getSyncBackTokens() = listExperiments() as List<SyncBackTokenModel>
