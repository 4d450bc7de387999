package app.di

import analytics.EventForwarder
import analytics.tracking.AnalyticsService
import analytics.tracking.AnalyticsTracker
import analytics.tracking.CompositeReporter
import analytics.tracking.ContextReporter
import analytics.tracking.Logger
import analytics.tracking.PerformanceTrackingAnalytics
import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import app.auth.AppCredentials
import app.auth.PackageVersionProvider
import app.barcode.FormStateStore
import app.barcode.FormView
import app.crashreport.ErrorReporter
import app.core.MessageResolver
import app.core.ScopeHolder
import app.crashreport.SentryReporter
import app.messages.android.StringResourceResolver
import auth.AuthManager
import auth.AuthOperations
import auth3.FirebaseAuthRepository
import auth3.LocalUserStore
import auth3.MfaHandler
import auth3.SignInRepository
import auth3.TotpMfaManager
import com.belvania.fieldtrials.mvvm.firebase.FirebaseValueProvider
import com.belvania.fieldtrials.mvvm.firebase.ValueProviderInterface
import com.google.firebase.auth.FirebaseAuth
import com.belvania.fieldtrials.messaging.NotificationDataParserInterface
import com.belvania.fieldtrials.mvvm.base.SchedulerProviderInterface
import com.belvania.fieldtrials.mvvm.di.AnalyticServiceDefinition
import com.belvania.fieldtrials.mvvm.di.EditBitmapDecoderDefinition
import com.belvania.fieldtrials.mvvm.di.NotificationDataParserDefinition
import com.belvania.fieldtrials.mvvm.di.NotificationTokenHandlerDefinition
import com.belvania.fieldtrials.mvvm.di.SchedulerProviderFactory
import com.belvania.fieldtrials.mvvm.di.ServerDefinition
import com.belvania.fieldtrials.overview.edit.data.BitmapDecoderInterface
import com.elberix.evrivel.quicktrialscore.notification.NotificationTokenHandler
import login.AuthBackend
import login.AuthUiBridge
import login.LoginSessionInfo
import login.SessionHandler
import metrics.Analytics
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.binds
import org.koin.dsl.module
import root.detection.DeviceIntegrityChecker

/**
 * Services that FieldTrialsApplication and the screens look up: the definitions kept in
 * com/belvania/fieldtrials/mvvm/di, then the analytics and sign-in services of the login screen.
 */
object ServiceModules {
    private val serviceModule = module {
        // One reporter serves both the user binding and the captured-error reports.
        single { SentryReporter() } binds arrayOf(ErrorReporter::class, ContextReporter::class)
        single<SchedulerProviderInterface>(definition = SchedulerProviderFactory)
        single(definition = ServerDefinition)
        single<BitmapDecoderInterface>(definition = EditBitmapDecoderDefinition)
        // A new parser on every lookup.
        factory<NotificationDataParserInterface>(definition = NotificationDataParserDefinition)
        // The form screen's state, shared by the start (clearSelection) and the form screens.
        single<FormView> { FormStateStore() }

        // Analytics: events go to the app's event sink (statsModule); the logger adds timings and
        // the error context on top.
        single<AnalyticsService> { EventForwarder(get()) }
        single<AnalyticsTracker> { PerformanceTrackingAnalytics(get()) }
        single<Logger> { CompositeReporter(get(), get(), get()) }
        single<MessageResolver> { StringResourceResolver(androidContext()) }
        // The last tenant's selective-sync flag.
        single { Analytics(androidContext()) }
        single<ValueProviderInterface> { FirebaseValueProvider() }
        single<AppCredentials> { PackageVersionProvider(androidContext()) }
        single { DeviceIntegrityChecker(androidContext()) }
        single { ScopeHolder() }
        // Keeps the FCM token and sends it to the server; its failures are reported through the
        // core's AnalyticService. Built from the graph, as its callers inject it without
        // parameters: it takes the place of commonModule's definition (which reads them from its
        // parameters), this module being loaded after AppModules'.
        single(definition = AnalyticServiceDefinition)
        single<NotificationTokenHandler>(definition = NotificationTokenHandlerDefinition)

        // Sign-in.
        single { FirebaseAuth.getInstance() }
        single { TotpMfaManager(get()) } binds arrayOf(app.signin.mfa.TotpMfaManager::class, MfaHandler::class)
        single<AuthBackend> { FirebaseAuthRepository(get()) }
        // Built per screen: the activity shows the provider screens and receives their results.
        factory<AuthUiBridge> { (activity: Activity, caller: ActivityResultCaller) ->
            SignInRepository(get(), get(), get(), activity, caller)
        }
        single { AuthManager(get(), get(), get(), get(), get()) } binds arrayOf(SessionHandler::class, AuthOperations::class)
        single<LoginSessionInfo> { LocalUserStore(get(), get()) }
    }

    @JvmStatic
    fun getServiceModule(): Module = serviceModule
}
