package app.di

import app.measurement.items.MeasurementItemsBuilder
import kotlinx.coroutines.Dispatchers
import org.koin.dsl.module

/**
 * The measurement form's item builder (MeasurementFragment looks it up). Part of
 * AppModules.getAppModule().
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
}
