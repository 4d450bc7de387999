package app.di

import app.ai.analysis.PixelColorAnalyzer
import app.canopy.fact.LocalCanopyFactSource
import app.download.ExternalFileSystem
import app.image.BitmapPixelLoader
import app.image.ImageToFilePathAdapter
import kotlinx.coroutines.Dispatchers
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * The overview and site selection part of the graph: the canopy cover analysis. The visit writes of the site
 * selection's visit menu go through the SyncGateway of measurementModule.
 */
val overviewModule = module {
    // The canopy cover of a picture from its share of green pixels (the picture is looked up in the app's
    // documents folder).
    single {
        LocalCanopyFactSource(PixelColorAnalyzer(BitmapPixelLoader(ImageToFilePathAdapter(ExternalFileSystem(androidContext(), Dispatchers.IO), get()))))
    }
}
