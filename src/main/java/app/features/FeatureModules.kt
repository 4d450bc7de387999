package app.features

import analytics.AmplitudeAnalytics
import analytics.AnalyticsEventSink
import analytics.CompositeAnalytics
import analytics.FirebaseAnalyticsTracker
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.mvvm.di.DataStoreFactoryDefinition
import com.elberix.evrivel.quicktrialscore.di.DataStoreDefinition
import com.elberix.evrivel.quicktrialscore.di.DataStoreManagerDefinition
import com.elberix.evrivel.quicktrialscore.di.androidModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The feature parts of the Koin graph that FieldTrialsApplication starts with.
 */
object FeatureModules {
    private val settingsModule = module {
        // The preferences store: its factory (built with the app context by androidModule), the
        // one DataStore and the manager over it.
        single(definition = DataStoreFactoryDefinition)
        single(definition = DataStoreDefinition)
        single(definition = DataStoreManagerDefinition)
    }

    private val statsModule = module {
        // Events go to Amplitude first, then to Firebase Analytics. An empty Amplitude key leaves
        // Amplitude off.
        single<AnalyticsEventSink> {
            CompositeAnalytics(
                AmplitudeAnalytics(androidContext().getString(R.string.amplitude_api_key)),
                FirebaseAnalyticsTracker()
            )
        }
    }

    @JvmStatic
    fun getCoreModule(): Module = androidModule

    @JvmStatic
    fun getSettingsModule(): Module = settingsModule

    @JvmStatic
    fun getStatsModule(): Module = statsModule

    @JvmStatic
    fun getViewModelModule(): Module = module { }
}
