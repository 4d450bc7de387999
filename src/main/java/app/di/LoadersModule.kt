package app.di

import app.data2.ChartDataSource
import app.data2.DataProvider
import app.data2.LookupSource
import app.data2.MeasurementFetcher
import app.data2.OverviewVisitDataProvider
import app.data2.VisitGridDataSource
import app.plot.filter.OverviewFilterRepository
import app.plot.filter.TaskDispatcher
import app.trial3.AppDatabase2
import app.trial4.ChartDataLoader
import app.trial4.MeasurementLoader
import app.trial4.TrialDetailLoader
import app.trial4.TrialDraftService
import app.trial4.VisitGridLoader
import app.trial4.VisitListLoader
import com.belvania.fieldtrials.mvvm.di.FactSaverDefinition
import com.belvania.fieldtrials.mvvm.di.TraitActionHandlerDefinition
import com.belvania.fieldtrials.overview.data.FactSaverInterface
import com.belvania.fieldtrials.overview.data.TraitActionHandlerInterface
import kotlinx.coroutines.Dispatchers
import org.koin.dsl.module

/**
 * The loaders the trial list, trial detail, site selection and overview screens read: the
 * app/trial4 implementations of the app.data2 interfaces, the overview filter store, and the
 * overview's fact saver and trait-action handler.
 */
internal val loadersModule = module {
    // The trial's datasets with their dimension metas, dimensions and measurement metas.
    single<LookupSource> { TrialDetailLoader(get(), get(), get(), get(), get(), get(), get(), Dispatchers.IO) }
    // The overview filter: the trial's measurements, saved filters and dimension options.
    single<MeasurementFetcher> { MeasurementLoader(get(), get(), Dispatchers.IO) }
    single<TaskDispatcher> { OverviewFilterRepository(get()) }
    single<ChartDataSource> { ChartDataLoader(get(), get(), get(), get(), get(), Dispatchers.IO) }
    // The create-site form; its writes share one transaction of the shared store.
    single<DataProvider> {
        TrialDraftService(
            get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
            get<AppDatabase2>(), get(), Dispatchers.IO
        )
    }
    // The site selection list's sites and visits.
    single<OverviewVisitDataProvider> { VisitListLoader(get(), get(), get(), get(), get(), get(), Dispatchers.IO) }
    single<VisitGridDataSource> { VisitGridLoader(get(), get(), get(), get(), get(), get(), get(), get(), get(), Dispatchers.IO) }
    // The overview's fact writes and trait actions (the legacy database).
    single<FactSaverInterface>(definition = FactSaverDefinition)
    single<TraitActionHandlerInterface>(definition = TraitActionHandlerDefinition)
}
