package app.di

import app.ai.analysis.PixelColorAnalyzer
import app.canopy.fact.LocalCanopyFactSource
import app.changelog.ChangeLogRecorder
import app.changelog.LogRecorder
import app.data.ChangeSink
import app.data.FactDeleteHandler
import app.download.ExternalFileSystem
import app.image.BitmapPixelLoader
import app.image.ImageToFilePathAdapter
import app.repository.SyncGateway
import app.repository.SyncGatewayImpl
import app.trial3.AppDatabase2
import kotlinx.coroutines.Dispatchers
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import kotlin.time.Duration.Companion.seconds

/**
 * The overview and site selection part of the graph: the visit writes of the site selection's visit menu
 * (SyncGateway), with the change log they write and the fact deletion they run; the canopy cover analysis.
 */
val overviewModule = module {
    // Changes within five seconds of the last logged one are merged into it (AppModules.6's window).
    single<LogRecorder> { ChangeLogRecorder(get(), get(), get(), get(), get(), 5.seconds) }
    single<ChangeSink> { FactDeleteHandler(get<AppDatabase2>(), get(), get(), get(), get()) }
    single<SyncGateway> { SyncGatewayImpl(get<AppDatabase2>(), get(), get(), get(), get(), get(), get(), Dispatchers.IO) }

    // The canopy cover of a picture from its share of green pixels (the picture is looked up in the app's
    // documents folder).
    single {
        LocalCanopyFactSource(PixelColorAnalyzer(BitmapPixelLoader(ImageToFilePathAdapter(ExternalFileSystem(androidContext(), Dispatchers.IO), get()))))
    }
}
