package app.di

import app.database3.DatabaseAnalyzer
import app.facts.MetadataStore
import app.inappmessaging.storage.TrialCustomerDao
import app.media.FileManager
import app.sync10.StoreSynchronizer
import app.sync10.TaskExecutor
import app.trial3.AppDatabase2
import kotlinx.coroutines.Dispatchers
import org.koin.dsl.module

/**
 * The v1 sync's answer saved into the shared store too: StoreSynchronizer,
 * the TaskExecutor the v1 UploadController hands its answer to, on the same stores DataSyncer writes,
 * and the trial-customer store it needs. ActualSyncService runs it after the OrmLite save
 * (sync/response/SharedStoreSyncResponseHandler).
 */
internal val v1SharedModule = module {
    single<TrialCustomerDao> { MetadataStore(get<AppDatabase2>().trialCustomerQueries) }
    single<TaskExecutor> {
        StoreSynchronizer(
            get<AppDatabase2>(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
            get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
            get(), get(), get(), get(), get(), get(), get(), get(), get<FileManager>(), get(), DatabaseAnalyzer(get()), get(),
            get(), Dispatchers.IO
        )
    }
}
