package app.di

import app.plot.GridDataBuilder
import app.trial3.AppDatabase2
import dimension.DefaultDimensionCreationHelper
import dimension.DefaultMeasurementDimensionCreator
import dimension.DimensionCreationHelper
import dimension.DimensionCreator
import dimension.MeasurementDimensionCreator
import dimension.PlotDimensionCreator
import kotlinx.coroutines.Dispatchers
import org.koin.dsl.module

/**
 * Create dimension (CreateDimensionActivity takes the plain creator, or the measurement one when
 * the dimension comes from a measurement meta) and the plot grid picker's data (PlotDataLoader).
 * Their writes share one transaction of the shared store.
 */
internal val createModule = module {
    single<DimensionCreationHelper> { DefaultDimensionCreationHelper(get(), get()) }
    single<DimensionCreator> { PlotDimensionCreator(get<AppDatabase2>(), get(), Dispatchers.IO) }
    single<MeasurementDimensionCreator> {
        DefaultMeasurementDimensionCreator(get<AppDatabase2>(), get(), get(), Dispatchers.IO)
    }
    single { GridDataBuilder(get(), get(), Dispatchers.IO) }
}
