package app.di

import app.sync5.DimensionMapCacheFactory
import app.sync9.SubmitResolver
import app.sync9.SyncPayloadBuilder
import app.sync9.SyncRequestHeaderFactory
import app.trial3.AppDatabase2
import com.belvania.fieldtrials.sync.mark.DatabaseSyncMarkHandler
import com.belvania.fieldtrials.sync.mark.SharedStoreSyncMarkHandler
import kotlinx.coroutines.Dispatchers
import org.koin.dsl.module

/**
 * The v1 sync's upload from the shared store: the v1 request builder on the
 * stores DataSyncer and SyncDataCollector use, and the marks around it. ActualSyncService takes both
 * (sync/SharedStoreSyncRequestCreator, sync/mark/SharedStoreSyncMarkHandler), with the legacy store's rows.
 */
internal val v1UploadModule = module {
    factory<SubmitResolver> {
        SyncPayloadBuilder(
            get(), get(), DimensionMapCacheFactory(get(), get()), get(), get(), get(), get(), get(), get(), get(), get(),
            get(), get(), get(), get(), get(), get(), get(), SyncRequestHeaderFactory(get(), get()), Dispatchers.IO
        )
    }
    factory {
        SharedStoreSyncMarkHandler(
            DatabaseSyncMarkHandler(get()), get<AppDatabase2>(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
            get()
        )
    }
}
