package app.di

import app.changelog.ChangeLogRecorder
import app.changelog.LogRecorder
import app.data.ChangeSink
import app.data.FactDeleteHandler
import app.filter.FilterViewModel
import app.plot.filter.TrialDataSource
import app.plot.filter.TrialFilterRepository
import app.plot.filter.TrialFilterSource
import app.repository.SyncGateway
import app.repository.SyncGatewayImpl
import app.status.AppInfoViewModel
import app.trial3.AppDatabase2
import kotlinx.coroutines.Dispatchers
import metrics.Analytics
import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import kotlin.time.Duration.Companion.seconds

/**
 * The main screen's part of the graph: the visit writes the visit list and create visit go through
 * (VisitWriterImpl's SyncGateway), logged for the next sync, with the change log and the fact
 * deletion they use; the main filter's view model over the stores' filter values; the about
 * screen's view model.
 */
internal val mainScreenModule = module {
    // A change within 5 seconds of its record's last unsynced log entry updates that entry.
    single<LogRecorder> { ChangeLogRecorder(get(), get(), get(), get(), get(), 5.seconds) }
    single<ChangeSink> { FactDeleteHandler(get<AppDatabase2>(), get(), get(), get(), get()) }
    single<SyncGateway> {
        SyncGatewayImpl(get<AppDatabase2>(), get(), get(), get(), get(), get(), get(), Dispatchers.IO)
    }
    // Under selective sync the filter values come from the trial index (the flag is read per load).
    single<TrialDataSource> {
        val selectiveSyncEnabledStore = get<Analytics>()
        TrialFilterSource(get(), get(), get(), get(), get(), get(), get(), { selectiveSyncEnabledStore.get() }, Dispatchers.IO)
    }
    viewModel { FilterViewModel(get<TrialFilterRepository>(), get(), get<Analytics>()) }
    viewModel { AppInfoViewModel(androidApplication(), get()) }
}
