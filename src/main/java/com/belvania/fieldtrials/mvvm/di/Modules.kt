/*
 * Declares the Koin modules that build the app's object graph, binding interfaces to
 * implementations so that constructors receive their dependencies through get() lookups resolved
 * by type or by a named qualifier. A single definition is built on first lookup and then shared by
 * every consumer, while a factory builds a fresh object on every lookup, so the keyword on each
 * line decides whether state is shared. Many definitions call androidContext(), so these modules
 * must be loaded into a Koin container started with an Android context before anything is
 * resolved. The functions at the end take a Koin Scope and assemble a JSON converter, an HTTP
 * client and a Retrofit service from definitions already in that container.
 */
package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.analytics.AnalyticService
import com.elberix.evrivel.quicktrialscore.counter.TotalMeasurementsCounter
import com.elberix.evrivel.quicktrialscore.country.CountryViewModel
import com.elberix.evrivel.quicktrialscore.dataProvider.ScheduledDateProvider
import com.elberix.evrivel.quicktrialscore.database.DriverFactory
import com.elberix.evrivel.quicktrialscore.datastore.DataStoreFactory
import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitManager
import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitViewModel
import com.elberix.evrivel.quicktrialscore.networking.API
import com.elberix.evrivel.quicktrialscore.networking.utils.BaseRequestProvider
import com.elberix.evrivel.quicktrialscore.networking.utils.DeviceInfoProvider
import com.elberix.evrivel.quicktrialscore.networking.utils.TokenProvider
import com.elberix.evrivel.quicktrialscore.notification.NotificationTokenHandler
import com.elberix.evrivel.quicktrialscore.sync.database.DatabaseUploadConfirmationHandler
import com.elberix.evrivel.quicktrialscore.sync.database.DatabaseUploader
import com.elberix.evrivel.quicktrialscore.sync.database.FileUploader
import com.elberix.evrivel.quicktrialscore.traitLimit.TraitLimitHandler
import com.elberix.evrivel.quicktrialscore.trial.TrialManager
import com.elberix.evrivel.quicktrialscore.utils.NativeDatabaseWrapper
import com.elberix.evrivel.quicktrialscore.utils.Server
import com.elberix.quicktrialscore.Database
import com.belvania.fieldtrials.analytics.AnalyticsInterface
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.backend.db.dao.UserDaoInterface
import com.belvania.fieldtrials.crashReporter.CrashReporterInterface
import com.belvania.fieldtrials.createsite.SitePermissionHandlerInterface
import com.belvania.fieldtrials.managers.FileManager
import com.belvania.fieldtrials.managers.SettingsInterface
import com.belvania.fieldtrials.messaging.LocalNotificationHandlerInterface
import com.belvania.fieldtrials.messaging.NotificationDataParserInterface
import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface
import com.belvania.fieldtrials.mvvm.base.Router
import com.belvania.fieldtrials.mvvm.base.SchedulerProviderInterface
import com.belvania.fieldtrials.mvvm.firebase.FirebaseAuthInterface
import com.belvania.fieldtrials.mvvm.firebase.ValueProviderInterface
import com.belvania.fieldtrials.mvvm.network.AppServerInterface
import com.belvania.fieldtrials.mvvm.network.CloudStorageApiService
import com.belvania.fieldtrials.mvvm.network.FirebaseIdTokenProvider
import com.belvania.fieldtrials.mvvm.network.interceptors.ConnectivityInterceptor
import com.belvania.fieldtrials.mvvm.persistence.AppDatabase
import com.belvania.fieldtrials.mvvm.persistence.StorageCheckerInterface
import com.belvania.fieldtrials.mvvm.persistence.TenantManagerInterface
import com.belvania.fieldtrials.mvvm.persistence.daos.TrialIndexDao
import com.belvania.fieldtrials.mvvm.viewmodel.sync.SupportFlagHandler
import com.belvania.fieldtrials.mvvm.viewmodel.sync.SyncIssueReporter
import com.belvania.fieldtrials.overview.data.FactSaverInterface
import com.belvania.fieldtrials.overview.data.OverviewDataProviderInterface
import com.belvania.fieldtrials.overview.data.OverviewVisitDataProviderInterface
import com.belvania.fieldtrials.overview.data.TraitActionHandlerInterface
import com.belvania.fieldtrials.overview.edit.data.ApplicationContextProviderInterface
import com.belvania.fieldtrials.overview.edit.data.BitmapDecoderInterface
import com.belvania.fieldtrials.overview.edit.data.FileManagerInterface
import com.belvania.fieldtrials.overview.edit.data.FileOutputStreamProviderInterface
import com.belvania.fieldtrials.overview.filters.model.PersistentFiltersStoreInterface
import com.belvania.fieldtrials.session.SessionInterface
import com.belvania.fieldtrials.siteselection.TrialDetailProviderInterface
import com.belvania.fieldtrials.siteselection.TrialPermissionHandlerInterface
import com.belvania.fieldtrials.sync.DatabaseUploadChecker
import com.belvania.fieldtrials.sync.SyncMinRequiredAppVersion
import com.belvania.fieldtrials.sync.infrastructure.RequestHandlerInterface
import com.belvania.fieldtrials.triallist.TrialListData
import com.belvania.fieldtrials.triallist.TrialsProviderInterface
import hu.akarnokd.rxjava3.retrofit.RxJava3CallAdapterFactory
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.converter.jackson.JacksonConverterFactory

// imports of Modules.2.kt (merged below)
import com.belvania.fieldtrials.mvvm.usecase.navigation.OpenSendFeedbackUseCase
import com.belvania.fieldtrials.mvvm.viewmodel.main.MainActivityViewModel
import org.koin.androidx.viewmodel.dsl.viewModel

// imports of Modules.3.kt (merged below)
import com.belvania.fieldtrials.activities.TrialDetailViewModel
import com.belvania.fieldtrials.mvvm.viewmodel.login.LoginViewModel
import com.belvania.fieldtrials.mvvm.viewmodel.qrreader.QRReaderViewModel
import com.belvania.fieldtrials.mvvm.viewmodel.sendfeedback.SendFeedbackViewModel
import com.belvania.fieldtrials.mvvm.viewmodel.sync.SyncActivityViewModel
import com.belvania.fieldtrials.mvvm.viewmodel.sync.SyncViewModel
import com.belvania.fieldtrials.mvvm.viewmodel.trialfilter.TrialFilterViewModel
import com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialListByTrialViewModel
import com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialListByVisitViewModel
import com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialListPagerViewModel
import com.belvania.fieldtrials.sync.fragment.SyncProgressViewModel
import com.belvania.fieldtrials.sync.fragment.SyncSelectiveProgressViewModel

// imports of Modules.4.kt (merged below)
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.SerializationFeature
import com.belvania.fieldtrials.utils.DateUtils
import java.util.concurrent.TimeUnit
import org.koin.core.scope.Scope
import retrofit2.Retrofit

/**
 * Definitions resolve lazily: a constructor's get() calls run only when its own definition is
 * first requested, so declaration order inside the module does not matter, but every requested
 * type must be registered in some loaded module or resolution fails at runtime.
 */
val appModule = module {

    single<ApplicationContextProviderInterface> { ApplicationContextProvider.impl }
    single<BitmapDecoderInterface> { BitmapDecoder.impl }
    // Both the interface and the concrete type resolve through FileManager.impl, so a lookup of
    // either yields whatever that property returns rather than an object Koin constructs itself.
    single<FileManagerInterface> { FileManager.impl }
    single<FileManager> { FileManager.impl }
    single<FileOutputStreamProviderInterface> { FileOutputStreamProvider.impl }
    single<FactSaverInterface> { FactSaver() }
    single<TraitActionHandlerInterface> { TraitActionHandler() }
    single<SitePermissionHandlerInterface> { SitePermissionHandler() }
    single<OverviewDataProviderInterface> { OverviewDataProvider() }

    single<PersistentFiltersStoreInterface> { PersistentFiltersStore() }
    // As a single, the TenantManager built here with the start-up context is shared by every
    // consumer for the container's lifetime.
    single<TenantManagerInterface> { TenantManager(androidContext()) }
    single<UserDaoInterface> { UserDao() }

    single<SettingsInterface> { Settings() }

    single<SessionInterface> { Session() }

    single<DerivedTraitManager> { DerivedTraitManager() }

    // These view model classes are registered as singles, so every screen that injects them shares
    // one instance and its state, rather than getting a per-screen copy.
    single<DerivedTraitViewModel> { DerivedTraitViewModel() }

    single<CountryViewModel> { CountryViewModel() }

    single<AnalyticService> { AnalyticService(androidContext()) }

    single<TrialManager> { TrialManager() }

    single<TraitLimitHandler> { TraitLimitHandler() }

    // A factory, so each consumer gets its own TotalMeasurementsCounter and values held inside one
    // are not seen by another.
    factory<TotalMeasurementsCounter> { TotalMeasurementsCounter(androidContext()) }

    factory<ScheduledDateProvider> { ScheduledDateProvider() }

    single<FirebaseAuthInterface> { FirebaseAuth }

    single<FirebaseIdTokenProvider> { FirebaseIdTokenProvider(get()) }

    single<AppServerInterface> { AppServer() }

    single<AppDatabase> { AppDatabase(androidContext()) }

    single<TrialIndexDao> { TrialIndexDao(get()) }

    single<TrialsProviderInterface> { TrialsProvider(androidContext(), get(), get()) }

    single<TrialDetailProviderInterface> { TrialDetailProvider(androidContext(), get(), get(), get()) }

    single<TrialPermissionHandlerInterface> { TrialPermissionHandler(get(), get()) }

    // Each of the seven get() calls is resolved from the matching constructor parameter type in
    // order; adding a parameter needs another get() and a registered definition for its type.
    single<OverviewVisitDataProviderInterface> { OverviewVisitDataProvider(get(), get(), get(), get(), get(), get(), get()) }

    single<TrialListData> { TrialListData() }

    single<Router> { Router() }
    single<ResourceProviderInterface> { ResourceProvider(androidContext()) }
    single<SchedulerProviderInterface> { SchedulerProvider(get()) }
    // Unqualified Scheduler lookups get RxJava's computation scheduler, whose thread pool is sized
    // for CPU-bound work rather than blocking I/O.
    single<Scheduler> { Schedulers.computation() }
    single<RequestHandlerInterface> { RequestHandler() }
    // Koin keys definitions by type plus qualifier, so both handlers coexist: plain lookups of
    // RequestHandlerInterface get RequestHandler, and the upload variant must be requested with
    // named("db_upload").
    single<RequestHandlerInterface>(named("db_upload")) { DatabaseUploadRequestHandler() }
    single<SupportFlagHandler> { SupportFlagHandler() }
    single<SyncIssueReporter> { SyncIssueReporter() }


    // Both analytics bindings share the AnalyticsInterface type, so each is reachable only through
    // its qualifier; an unqualified lookup of that type finds no definition in this module.
    single<AnalyticsInterface>(named("amplitude")) { AmplitudeAnalytics }
    single<AnalyticsInterface>(named("google_analytics")) { FirebaseAnalytics }
    single<EvriVelAnalyticsInterface>(named("base_qt_analytics")) {
        // Argument order matters: the Google Analytics binding goes first, Amplitude second, then
        // one more dependency resolved by the constructor's parameter type.
        BaseEvriVelAnalytics(get(qualifier = named("google_analytics")), get(qualifier = named("amplitude")), get())
    }
    // Unqualified lookups of EvriVelAnalyticsInterface get EvriVelAnalytics; the base
    // implementation is reached only through named("base_qt_analytics").
    single<EvriVelAnalyticsInterface> {EvriVelAnalytics() }
    single<CrashReporterInterface> { CrashReporter }

    single<StorageCheckerInterface> { StorageChecker(androidContext()) }

    // A factory, so each client built through getOkHttpClient gets its own interceptor instance.
    factory { ConnectivityInterceptor(get()) }

    // Evaluated once: getsBaseUrl() runs on first lookup and the string is then cached, so
    // ValueProvider keeps that value for the container's lifetime.
    single<String>(named("serverBaseUrl")) { getsBaseUrl() }
    single<ValueProviderInterface> { ValueProvider(get(named("serverBaseUrl"))) }
    // This client carries OkHttp's default timeouts and no interceptors.
    single { OkHttpClient() }
    // Created without a mapper, this converter uses a default ObjectMapper, so it does not apply
    // the snake_case naming and date format that getJacksonConverterFactory configures.
    single { JacksonConverterFactory.create() }
    // The four dependencies are resolved from the parameter types of
    // provideCloudStorageApiService.
    single<CloudStorageApiService> { provideCloudStorageApiService(get(), get(), get(), get()) }
    single<RxJava3CallAdapterFactory> { RxJava3CallAdapterFactory.create() }

    single<NativeDatabaseWrapper> { NativeDatabaseWrapper() }
    single<DriverFactory> { DriverFactory(androidContext()) }
    single<Database> { provideDatabase(get(), get()) }
    single<DataStoreFactory> { DataStoreFactory(androidContext()) }
    single<NotificationTokenHandler> { NotificationTokenHandler(get(), get()) }

    factory<NotificationDataParserInterface> { NotificationDataParser(get()) }
    factory<LocalNotificationHandlerInterface> { NotificationHandler(androidContext(), get()) }
    // Plain lookups get NotificationHandler; BaseNotificationHandler is reached only with this
    // qualifier, and both are factories, so every lookup builds a new handler.
    factory<LocalNotificationHandlerInterface>(named("base_notification_handler")) { BaseNotificationHandler() }

    single<TokenProvider> { TokenProvider(get()) }
    single<API> { EvriVelAPI(androidContext()) }
    single<DeviceInfoProvider> { AndroidDeviceInfoProvider(androidContext()) }
    single<BaseRequestProvider> { BaseRequestProvider(androidContext()) }
    single<DatabaseUploadChecker> { DatabaseUploadChecker() }
    single<FileUploader> { FileUploader(get()) }
    // Unlike serverBaseUrl, this is a factory, so getTenant() runs again on every lookup and each
    // new Server below receives the tenant current at its creation; if the tenant changes between
    // two Server lookups, the second one sees the new value.
    factory<String>(named("tenant")) { getTenant() }
    factory<DatabaseUploadConfirmationHandler> { DatabaseUploadConfirmationHandler() }
    // The six dependencies are resolved from DatabaseUploader's constructor parameter types, in
    // order.
    factory<DatabaseUploader> { DatabaseUploader(get(), get(), get(), get(), get(), get())
    }
    factory<Server> { Server(androidContext(), get(named("tenant"))) }
    single<SyncMinRequiredAppVersion> { SyncMinRequiredAppVersion() }
}

// ---- merged from Modules.2.kt: the MVVM version's view model and use case modules (VisitListViewpagerViewModelDefinition, VisitListViewModelDefinition, StartPlayStoreUseCaseDefinition, SelectTrialViewModelDefinition)

val viewModelModule = module {
    // viewModel definitions are retained by the requesting ViewModelStoreOwner, so a screen
    // recreated after a configuration change gets the same instance back.
    viewModel { MainActivityViewModel(get(), get(), get()) }

    // In each call, this is the Koin Scope doing the resolution and it is the ParametersHolder
    // with values the caller passed through parametersOf, letting the definition object combine
    // injected dependencies with runtime arguments.
    viewModel { LoginViewModelDefinition.self(this, it) }

    viewModel { MyTrialsViewModelDefinition.self(this, it) }

    viewModel { VisitListViewpagerViewModelDefinition.self(this, it) }

    viewModel { RegistrationViewModelDefinition.self(this, it) }

    viewModel { MySettingsViewModelDefinition.self(this, it) }

    viewModel { SelectTrialViewModelDefinition.self(this, it) }

    viewModel { FirstSyncViewModelDefinition.self(this, it) }

    viewModel { VisitListViewModelDefinition.self(this, it) }

    viewModel { MapViewModelDefinition.self(this, it) }

    viewModel { RewardsViewModelDefinition.self(this, it) }

    viewModel { SyncViewModelDefinition.self(this, it) }
}

val useCaseModule = module {
    // Use cases here are factories, so no two consumers share a use case instance.
    factory { LoadListUseCaseDefinition.self(this, it) }

    factory { SelectTrialUseCaseDefinition.self(this, it) }

    factory { ToggleTrialSelectionUseCaseDefinition.self(this, it) }

    factory { ChangeSearchTextUseCaseDefinition.self(this, it) }

    factory { ToggleSyncEnablingUseCaseDefinition.self(this, it) }

    factory { MoveToSyncScreenUseCaseDefinition.self(this, it) }

    factory { OpenFilterUseCaseDefinition.self(this, it) }

    factory { NavigateBackUseCaseDefinition.self(this, it) }

    // Built directly, with its single dependency resolved from the constructor parameter type
    // rather than through a definition object.
    factory { OpenSendFeedbackUseCase(get()) }

    factory { OpenSettingsUseCaseDefinition.self(this, it) }

    factory { SaveFilterUseCaseDefinition.self(this, it) }

    factory { ClearTrialSyncChangesUseCaseDefinition.self(this, it) }

    factory { StartPlayStoreUseCaseDefinition.self(this, it) }

    factory { ChangeCompletedVisitsHiddenUseCaseDefinition.self(this, it) }

    factory { StartOverviewUseCaseDefinition.self(this, it) }

    factory { SyncFinishedUseCaseDefinition.self(this, it) }

    factory { CloseSoftKeyboardUseCaseDefinition.self(this, it) }

    factory { RefreshSyncedTrialsUseCaseDefinition.self(this, it) }

    factory { MoveToRegularSyncUseCaseInterfaceDefinition.self(this, it) }

    factory { StartQRReaderUseCaseDefinition.self(this, it) }

    factory { StartVisitSelectionUseCaseDefinition.self(this, it) }

    // A single, so the storage-warning use case is created once and shared; Koin applies
    // parameters only when an instance is created, so parametersOf values passed on later lookups
    // are ignored.
    single { ShowStorageWarningUseCaseDefinition.self(this, it) }
}

// ---- merged from Modules.3.kt: the MVVM version's view model module (the MVVM login and trial-list view model definitions)

/**
 * View Model module for dependency injection
 */
val viewModelModule = module {

    // Registered with factory rather than viewModel, so each lookup builds a new view model that
    // no ViewModelStore retains across configuration changes.
    factory { mainActivityViewModelDefinition() }
    factory { trialListByTrialViewModelDefinition() }
    factory { trialListByVisitViewModelDefinition() }
    factory { trialListPagerViewModelDefinition() }
    factory { trialFilterViewModelDefinition() }
    factory { sendFeedbackViewModelDefinition() }
    factory { syncActivityViewModelDefinition() }


    factory { QRReaderViewModel(get<ResourceProviderInterface>()) }
    // Each lookup names its type explicitly, and these must match the constructor parameters in
    // order; the analytics argument is the unqualified EvriVelAnalyticsInterface binding,
    // EvriVelAnalytics, and the notification parser is a factory, so each LoginViewModel gets its
    // own.
    factory {
        LoginViewModel(
            get<AppServerInterface>(),
            get<SchedulerProviderInterface>(),
            get<ResourceProviderInterface>(),
            get<FirebaseAuthInterface>(),
            get<SessionInterface>(),
            get<SettingsInterface>(),
            get<UserDaoInterface>(),
            get<EvriVelAnalyticsInterface>(),
            get<NotificationTokenHandler>(),
            get<NotificationDataParserInterface>()
        )
    }
    factory{ syncViewModelDefinition() }
    factory{ syncSelectiveProgressViewModelDefinition() }
    factory{ syncProgressViewModelDefinition() }

    factory { trialDetailViewModelDefinition() }
}

// ---- merged from Modules.4.kt: the MVVM version's lazy module list with its Retrofit helpers (getJacksonConverterFactory, getOkHttpClient, getGCAPI)

private const val TENANT_CODE_QUALIFIER = "tenant"

/**
 * With createdAtStart = false every single here stays lazy: nothing is built when the module
 * loads, only on first lookup, and each definition object supplies the builder whose return type
 * becomes the bound type.
 */
val appModule = module(createdAtStart = false) {
    single(definition = ApplicationContextProviderDefinition)

    single(definition = PersistentFiltersStoreDefinition)

    single(definition = TenantManagerDefinition)

    single(definition = UserDaoDefinition)

    single(definition = SettingsDefinition)

    single(definition = SessionDefinition)

    single(definition = DerivedTraitManagerDefinition)

    single(definition = DerivedTraitViewModelDefinition)

    single(definition = CountryViewModelDefinition)
}

/**
 * Holds no definitions, so loading it registers nothing.
 */
val repositoryModule = module(createdAtStart = false) {
}

val useCaseModule = module(createdAtStart = false) {
}

val viewModelModule = module(createdAtStart = false) {
}

/**
 * The mapper writes camelCase properties as snake_case JSON keys and reads them back the same way;
 * for example, a property trialId maps to the key trial_id.
 */
fun getJacksonConverterFactory(): JacksonConverterFactory {
    val mapper = ObjectMapper()
    mapper.propertyNamingStrategy = PropertyNamingStrategy.SNAKE_CASE
    // With timestamps off, Date values are written as text in the date format set on the next line
    // instead of as epoch milliseconds, and incoming date strings are parsed with that same
    // format.
    mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
    mapper.dateFormat = DateUtils.SERVER_TIMESTAMP_DATE_FORMAT

    return JacksonConverterFactory.create(mapper)
}

/**
 * Resolves the value provider and interceptor from the given scope, so both must be registered in
 * the container before this is called.
 */
fun getOkHttpClient(scope: Scope): OkHttpClient {
    val firebaseValueProvider = scope.get<ValueProviderInterface>()
    val timeoutS = firebaseValueProvider.getLong("v2_timeout_seconds")

    // The call timeout bounds the whole request, and the three zero values disable OkHttp's
    // separate connect, read and write limits; with a value of 30, a request may spend its time in
    // any phase as long as the total stays under 30 seconds, and a value of 0 leaves the call with
    // no limit.
    return OkHttpClient.Builder()
        .callTimeout(timeoutS, TimeUnit.SECONDS)
        .connectTimeout(0, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .writeTimeout(0, TimeUnit.SECONDS)
        .addInterceptor(scope.get<ConnectivityInterceptor>())
        .build()
}

/**
 * Uses the container's OkHttpClient and RxJava 3 call adapter, so service methods can return
 * RxJava types; Retrofit's build() throws without a base URL, relative endpoint paths resolve
 * against it and absolute URLs in annotations replace it.
 */
fun getGCAPI(scope: Scope): CloudStorageApiService {
    val retrofit: Retrofit = Retrofit.Builder()
        .client(scope.get<OkHttpClient>())
        .addCallAdapterFactory(scope.get<RxJava3CallAdapterFactory>())
        .baseUrl("https://google.com")
        .build()

    // Retrofit returns a proxy implementing the interface, and each method call builds its request
    // from that method's annotations.
    return retrofit.create(CloudStorageApiService::class.java)
}
