package app.features

import analytics.AmplitudeAnalytics
import analytics.AnalyticsEventSink
import analytics.TenantAnalytics
import analytics.CompositeAnalytics
import analytics.FirebaseAnalyticsTracker
import app.mfa.MfaVerificationViewModel
import app.sync.ui.SyncIssueReporter
import app.sync.ui.UnexpectedSyncFailureReporter
import app.ui2.ResourceProvider
import app.ui2.StringResourceProvider
import barcode.scan.BarcodeScanViewModel
import com.belvania.fieldtrials.mvvm.persistence.StorageChecker
import app.signin.LoginArgs
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.mvvm.di.CloseSoftKeyboardUseCaseDefinition
import com.belvania.fieldtrials.mvvm.di.DataStoreFactoryDefinition
import com.belvania.fieldtrials.mvvm.di.MainRepositoryFactory
import com.belvania.fieldtrials.mvvm.di.NavigateBackUseCaseDefinition
import com.belvania.fieldtrials.mvvm.di.StartQRReaderUseCaseDefinition
import com.elberix.evrivel.quicktrialscore.di.androidModule
import kotlinx.coroutines.Dispatchers
import login.AuthFlowCallbacks
import login.AuthUiBridge
import login.LoginViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module
import storage.check.LowStorageDialogLauncher

/**
 * The feature parts of the Koin graph that FieldTrialsApplication starts with: the definitions
 * kept in com/belvania/fieldtrials/mvvm/di or com/elberix/evrivel/quicktrialscore/di, and the view
 * models of the login screen.
 */
object FeatureModules {
    private val coreModule = module {
        includes(androidModule)
    }

    private val settingsModule = module {
        // The preferences store's factory (built with the app context by androidModule), which
        // the core's DataStore and its manager (commonModule) are built with.
        single(definition = DataStoreFactoryDefinition)
    }

    private val statsModule = module {
        // Events go to Amplitude first, then to Firebase Analytics. An empty Amplitude key leaves
        // Amplitude off. Each event carries the current tenant (TenantAnalytics, the type the sync casts it to).
        single<AnalyticsEventSink> {
            TenantAnalytics(
                CompositeAnalytics(
                    AmplitudeAnalytics(androidContext().getString(R.string.amplitude_api_key)),
                    FirebaseAnalyticsTracker()
                ),
                get()
            )
        }
    }

    private val viewModelModule = module {
        single(definition = MainRepositoryFactory)
        // Use cases are factories, so each screen gets its own.
        factory(definition = CloseSoftKeyboardUseCaseDefinition)
        factory(definition = NavigateBackUseCaseDefinition)
        factory(definition = StartQRReaderUseCaseDefinition)
        // LoginActivity passes the sign-in bridge, where to go next and its arguments, in this
        // order.
        factory { (authUiBridge: AuthUiBridge, navigator: AuthFlowCallbacks, args: LoginArgs) ->
            LoginViewModel(
                get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
                authUiBridge, navigator, args, Dispatchers.Main
            )
        }
        factory { MfaVerificationViewModel(get(), get(), Dispatchers.Main, get()) }
        single<ResourceProvider> { StringResourceProvider(androidContext()) }
        viewModel { BarcodeScanViewModel(get()) }
        // The free-space check before sync and downloads, with its warning dialog.
        single { StorageChecker() }
        single { LowStorageDialogLauncher(get(), get()) }
        single<SyncIssueReporter> { UnexpectedSyncFailureReporter(get()) }
    }

    @JvmStatic
    fun getCoreModule(): Module = coreModule

    @JvmStatic
    fun getSettingsModule(): Module = settingsModule

    @JvmStatic
    fun getStatsModule(): Module = statsModule

    @JvmStatic
    fun getViewModelModule(): Module = viewModelModule
}
