package app.di

import app.filter.FilterViewModel
import app.plot.filter.TrialDataSource
import app.plot.filter.TrialFilterRepository
import app.plot.filter.TrialFilterSource
import app.status.AppInfoViewModel
import kotlinx.coroutines.Dispatchers
import metrics.Analytics
import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * The main screen's part of the graph: the main filter's view model over the stores' filter values;
 * the about screen's view model. The visit writes of the visit list and create visit go through the
 * SyncGateway of measurementModule.
 */
internal val mainScreenModule = module {
    // Under selective sync the filter values come from the trial index (the flag is read per load).
    single<TrialDataSource> {
        val selectiveSyncEnabledStore = get<Analytics>()
        TrialFilterSource(get(), get(), get(), get(), get(), get(), get(), { selectiveSyncEnabledStore.get() }, Dispatchers.IO)
    }
    viewModel { FilterViewModel(get<TrialFilterRepository>(), get(), get<Analytics>()) }
    viewModel { AppInfoViewModel(androidApplication(), get()) }
}
