package app.di

import app.changelog.ChangeLogRecorder
import app.changelog.LogRecorder
import app.data.ChangeSink
import app.data.DataQuery
import app.data.FactDeleteHandler
import app.data.MeasurementRepository
import app.measurement.items.MeasurementItemsBuilder
import app.plot.NewPlotFactory
import app.repository.SyncGateway
import app.repository.SyncGatewayImpl
import app.trial3.AppDatabase2
import kotlinx.coroutines.Dispatchers
import org.koin.dsl.binds
import org.koin.dsl.module
import store.DataStore
import kotlin.time.Duration.Companion.seconds

/**
 * The measurement form's item builder (MeasurementFragment looks it up) and the stores it writes
 * through: the measurement repository, the fact deletes, the visit gateway, the change log and the
 * new-plot factory (the main screen's and the site selection's visit writes use the same gateway). Part of AppModules.getAppModule().
 */
internal val measurementModule = module {
    // Arguments follow MeasurementItemsBuilder's constructor by position; the last one is the IO
    // dispatcher.
    single {
        MeasurementItemsBuilder(
            get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
            Dispatchers.IO
        )
    }
    // Changes within 5 seconds of the last log entry update it in place (as the change log recorder of
    // the app's other module list, app/di/AppModules.kt, sets it up).
    single<LogRecorder> { ChangeLogRecorder(get(), get(), get(), get(), get(), 5.seconds) }
    single<ChangeSink> { FactDeleteHandler(get<AppDatabase2>(), get(), get(), get(), get()) }
    single<SyncGateway> { SyncGatewayImpl(get<AppDatabase2>(), get(), get(), get(), get(), get(), get(), Dispatchers.IO) }
    // The repository is the form's DataQuery and the dimension selection's store.DataStore.
    single { MeasurementRepository(get(), get(), get(), get(), get(), get<AppDatabase2>(), get(), Dispatchers.IO) }
        .binds(arrayOf(DataQuery::class, DataStore::class))
    single { NewPlotFactory(get(), get(), get(), get(), get(), get(), get<AppDatabase2>(), Dispatchers.IO) }
}
