package app.di

import app.cash.sqldelight.db.SqlDriver
import com.elberix.quicktrialscore.Database
import analytics.AmplitudeAnalytics
import android.content.Context
import api.ApiClient
import api.TrialRemoteRepository
import app.api.requests.PlotSourceFactory
import app.auth.DeviceAppInfo
import app.changereason.ChangeReasonOption
import app.changereason.ChangeReasonOptionList
import com.belvania.fieldtrials.overview.StaticChangeReasonItem
import app.changereason.ChangeReasonProvider
import app.conversion.UnitConverter
import app.createvisit.CreateVisitViewModel
import app.filter.SearchViewModel
import app.media.FileManager
import app.media.Settings
import app.mfa.MfaEnrollmentViewModel
import app.mfa.MfaManagementViewModel
import app.plot.filter.TrialFilterRepository
import app.sync.SelectiveSyncViewModel
import app.sync.ui.SyncSupportFlagStore
import app.sync.ui.SyncSupportFlags
import app.trial4.ScheduledVisitCounts
import app.trials.TrialListViewModel
import app.visitlist.VisitListViewModel
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.analytics.AnalyticsInterface
import com.belvania.fieldtrials.analytics.EvriVelAnalytics
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.analytics.FirebaseAnalytics
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
import com.belvania.fieldtrials.feedback.FeedbackModel
import com.belvania.fieldtrials.mvvm.di.AppServerProvider
import com.belvania.fieldtrials.mvvm.di.DatabaseUploadCheckerDefinition
import com.belvania.fieldtrials.mvvm.di.SyncProgressViewModelDefinition
import com.belvania.fieldtrials.mvvm.di.TotalMeasurementsCounterDefinition
import com.belvania.fieldtrials.mvvm.di.TraitLimitHandlerDefinition
import com.belvania.fieldtrials.mvvm.network.AppServerInterface
import com.belvania.fieldtrials.mvvm.persistence.AppDatabase
import com.belvania.fieldtrials.mvvm.viewmodel.sendfeedback.SendFeedbackViewModel
import com.belvania.fieldtrials.overview.edit.data.FileOutputStreamProvider
import com.belvania.fieldtrials.overview.edit.data.FileOutputStreamProviderInterface
import com.belvania.fieldtrials.sync.DatabaseSyncRequestCreator
import com.belvania.fieldtrials.sync.SharedStoreSyncRequestCreator
import com.belvania.fieldtrials.sync.infrastructure.SyncRequestCreator
import com.elberix.evrivel.quicktrialscore.networking.utils.AndroidAppVersionProvider
import com.elberix.evrivel.quicktrialscore.networking.utils.AppVersionProvider
import com.elberix.evrivel.quicktrialscore.networking.utils.DeviceInfoProvider
import com.belvania.fieldtrials.sync.fragment.SyncProgressViewModel
import kotlinx.coroutines.CoroutineScope
import app.core.DeviceDateFormatter
import app.core.Formatter
import app.data2.SiteLookup
import app.data2.StoreSiteLookup
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.koin.core.parameter.parametersOf
import syncing.SyncController
import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface
import com.belvania.fieldtrials.mvvm.di.ResourceProviderFactory
import com.belvania.fieldtrials.sync.DatabaseSyncableDataDeleteHandler
import com.belvania.fieldtrials.trial.DatabaseTrialHandler
import com.belvania.fieldtrials.trial.TrialHandler
import app.events.callbacks.EventListener
import app.events.callbacks.PendingUploadChecker
import com.belvania.fieldtrials.mvvm.di.DatabaseUploadConfirmationHandlerDefinition
import com.belvania.fieldtrials.mvvm.di.DatabaseUploaderDefinition
import com.belvania.fieldtrials.mvvm.di.FileUploaderDefinition
import com.belvania.fieldtrials.mvvm.di.FileManagerWrapperFactory
import com.belvania.fieldtrials.overview.edit.data.FileManagerInterface
import com.belvania.fieldtrials.mvvm.di.CountryViewModelDefinition
import com.belvania.fieldtrials.mvvm.di.DerivedTraitManagerDefinition
import com.belvania.fieldtrials.mvvm.di.DerivedTraitViewModelDefinition
import com.belvania.fieldtrials.mvvm.di.TrialManagerDefinition
import app.auth.ClientProvider
import app.functional.DatabaseUploadConfirmer
import app.functional.DatabaseUploader
import app.functional.MapSuspendFunction
import app.picture.AppContextProvider
import app.picture.BitmapLoader
import app.picture.ContextProvider
import app.picture.FileBitmapLoader
import app.picture.FileOutputStreamFactory
import app.picture.FileProvider2
import app.picture.MediaFileProvider
import app.picture.OutputStreamFactory
import app.sync.ui.SyncSettingsViewModel
import app.sync.ui.SyncViewModel
import app.trial.FormViewModel
import app.trial3.AppDatabase2
import app.update.MinVersionChecker
import storage.check.RetentionStatusLoader
import ui.filters.SyncFiltersViewModel
import com.belvania.fieldtrials.mvvm.di.AppDatabaseFactory
import com.belvania.fieldtrials.mvvm.di.LastTenantSlugDefinition
import com.belvania.fieldtrials.mvvm.di.SettingsDefinition
import com.belvania.fieldtrials.mvvm.di.BaseRequestProviderDefinition
import app.trials.data.DataSource
import kotlinx.coroutines.Dispatchers
import app.data2.ScheduledVisitDataProvider
import app.download.AppStateManager
import app.download.SyncCallback
import app.plot.DimensionCreator
import app.plot.GridFactory
import app.plot.StringLookup
import app.repository.VisitRepository
import app.repository.VisitWriterImpl
import app.sync.core.FileSyncer
import app.trial.TrialDataController
import app.visits.SiteSelectionLoader
import app.session.MeasurementSessionFactory
import app.trial.TrialSyncManager
import com.belvania.fieldtrials.createsite.SitePermissionHandlerInterface
import com.belvania.fieldtrials.mvvm.di.ApplicationContextProviderDefinition
import com.belvania.fieldtrials.mvvm.di.DeviceInfoProviderDefinition
import com.belvania.fieldtrials.mvvm.di.NativeDatabaseWrapperDefinition
import com.belvania.fieldtrials.mvvm.di.OverviewDataProviderFactory
import com.belvania.fieldtrials.mvvm.di.OverviewVisitDataProviderFactory
import com.belvania.fieldtrials.mvvm.di.PersistentFiltersStoreDefinition
import com.belvania.fieldtrials.mvvm.di.RequestHandlerFactory
import com.belvania.fieldtrials.mvvm.di.SendFeedbackViewModelDefinition
import com.belvania.fieldtrials.mvvm.di.SitePermissionHandlerFactory
import com.belvania.fieldtrials.mvvm.di.TrialDetailProviderFactory
import com.belvania.fieldtrials.mvvm.di.TrialDetailViewModelDefinition
import com.belvania.fieldtrials.mvvm.di.TrialPermissionHandlerFactory
import com.belvania.fieldtrials.overview.data.OverviewDataProviderInterface
import com.belvania.fieldtrials.overview.data.OverviewVisitDataProviderInterface
import com.belvania.fieldtrials.overview.edit.data.ApplicationContextProviderInterface
import com.belvania.fieldtrials.overview.filters.model.PersistentFiltersStoreInterface
import com.belvania.fieldtrials.siteselection.TrialDetailProviderInterface
import com.belvania.fieldtrials.siteselection.TrialPermissionHandlerInterface
import com.belvania.fieldtrials.sync.infrastructure.BroadcastSender
import com.belvania.fieldtrials.sync.SyncCancellationChecker
import com.belvania.fieldtrials.sync.SyncRequestHandlerSingleton
import com.belvania.fieldtrials.sync.V1DatabaseUploader
import com.belvania.fieldtrials.sync.api.data.Device
import com.belvania.fieldtrials.sync.infrastructure.RequestHandlerInterface
import com.belvania.fieldtrials.sync.mark.SharedStoreSyncMarkHandler
import com.belvania.fieldtrials.sync.response.DatabaseSyncSaveHandler
import com.belvania.fieldtrials.sync.response.SharedStoreSyncResponseHandler
import com.j256.ormlite.android.apptools.OpenHelperManager
import com.belvania.fieldtrials.sync.response.TrialSyncDeleteHandler
import com.belvania.fieldtrials.sync.response.V1SyncPostProcessor
import com.belvania.fieldtrials.sync.services.ActualSyncService
import com.elberix.evrivel.quicktrialscore.utils.NativeDatabaseWrapper
import dimension.DimensionSelectionDataLoader
import metrics.Analytics
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module
import store.SyncBannerDismissedUntilStore
import trial.scheduling.ScheduledVisitSyncFactory
import trials.TrialsProvider

/**
 * The definitions the screens of the start look up (main screen, trial detail, site selection,
 * overview, measurement form, sync), written from their classes' constructors. Part of
 * AppModules.getAppModule().
 */
internal val screenModule = module {
    // The app's preferences ("app_settings"), the one instance the legacy code also reads.
    single<Settings>(definition = SettingsDefinition)
    single(named("app_settings")) { androidContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE) }
    // The legacy OrmLite database (the one helper the application and the static DAOs hold, so one
    // connection on the file) and the Room index database.
    single { OpenHelperManager.getHelper(androidContext(), DatabaseOpenHelper::class.java) }
    single(definition = AppDatabaseFactory)
    single<DataSource> { get<AppDatabase>().trialDao() }

    // Gen-A analytics: events go to Amplitude, then to Firebase Analytics.
    single<EvriVelAnalyticsInterface> {
        val amplitude = AmplitudeAnalytics(androidContext().getString(R.string.amplitude_api_key))
        EvriVelAnalytics(
            object : AnalyticsInterface {
                override fun initialize(context: Context) = amplitude.initialize(context)
                override fun setUserId(userId: String?) = amplitude.setUserId(userId)
                override fun logEvent(eventName: String, parameters: Map<String, Any?>) =
                    amplitude.trackEvent(eventName, parameters)
            },
            FirebaseAnalytics()
        ).also { it.initialize(androidContext()) }
    }

    // Server requests of the Gen-A sync.
    single<AppVersionProvider> { AndroidAppVersionProvider(androidContext()) }
    single<DeviceInfoProvider>(definition = DeviceInfoProviderDefinition)
    single(definition = BaseRequestProviderDefinition)
    single<AppServerInterface>(definition = AppServerProvider)
    single<ApiClient> { TrialRemoteRepository(get(), get()) }
    single(definition = DatabaseUploadCheckerDefinition)
    factory<SyncRequestCreator> { SharedStoreSyncRequestCreator(DatabaseSyncRequestCreator(get(), get()), get()) }
    single<NativeDatabaseWrapper>(definition = NativeDatabaseWrapperDefinition)
    // The database upload of the sync: the tenant is read again on every lookup.
    factory(named("tenant"), definition = LastTenantSlugDefinition)
    single(definition = FileUploaderDefinition)
    factory(definition = DatabaseUploadConfirmationHandlerDefinition)
    factory(definition = DatabaseUploaderDefinition)
    single<RequestHandlerInterface>(definition = RequestHandlerFactory)
    // Deleting trials the server no longer sends, with their synced data.
    single<TrialHandler> { DatabaseTrialHandler(DatabaseSyncableDataDeleteHandler(get())) }
    // SyncService passes the broadcaster and its own coroutine scope, in this order; the graph is
    // built again for every sync request.
    factory { (broadcaster: BroadcastSender, scope: CoroutineScope) ->
        ActualSyncService(
            broadcaster,
            get(),
            get<SharedStoreSyncMarkHandler>(),
            SyncCancellationChecker.instance,
            get(),
            get(),
            SyncRequestHandlerSingleton.instance,
            Device(androidContext()).device_identifier,
            SharedStoreSyncResponseHandler(
                get(),
                TrialSyncDeleteHandler(get(), get()),
                DatabaseSyncSaveHandler(get(), get(), get(), scope),
                get()
            ),
            V1SyncPostProcessor(),
            V1DatabaseUploader(get()) { SyncCancellationChecker.instance.isCancelled },
            get(),
            get(),
            get()
        )
    }
    // The background worker's full sync: the same runner, broadcasting its progress like
    // SyncService does.
    factory<SyncController> {
        val broadcaster = object : BroadcastSender {
            override fun send(intent: Intent) {
                LocalBroadcastManager.getInstance(androidContext()).sendBroadcast(intent)
            }
        }
        get<ActualSyncService> { parametersOf(broadcaster, CoroutineScope(Dispatchers.Default)) }
    }
    // The downloads of files the synced data names; its progress is kept in the app state.
    single<SyncCallback> { AppStateManager(get(), Dispatchers.IO) }
    single { FileSyncer(get(), get()) }

    // The core's store (countries, derived-trait operations) and the managers over it: each
    // unqualified definition hands its dependencies to the core's definition under "withParams"
    // (the core's commonModule).
    // The core's tables live in the app's shared-db.db (AppDatabase2 creates them), so the core's
    // Database runs on that one driver; a second driver would open the file with the core's
    // version 1 schema and fail to downgrade it.
    single { Database(get<SqlDriver>()) }
    single(definition = DerivedTraitManagerDefinition)
    single(definition = CountryViewModelDefinition)
    single(definition = DerivedTraitViewModelDefinition)
    single(definition = TrialManagerDefinition)

    // Trial limits and measurement counters: the unqualified definitions hand their dependencies
    // to the core's factories, registered under "withParams" (the core's commonModule).
    single(definition = TraitLimitHandlerDefinition)
    factory(definition = TotalMeasurementsCounterDefinition)

    // Stores of the trial list filters, the selective-sync flag and the sync banner.
    single { TrialFilterRepository(get()) }
    single { SyncBannerDismissedUntilStore(androidContext()) }
    single { TrialsProvider(get()) }
    single {
        SelectiveSyncViewModel(
            get(), get(), get(),
            get<TrialFilterRepository>(), get<Analytics>(), get<SyncBannerDismissedUntilStore>()
        )
    }
    single { ScheduledVisitSyncFactory(get(), get(), get()) }
    single<ScheduledVisitDataProvider> {
        ScheduledVisitCounts(get(), get(), get(), get(), get(), get(), Dispatchers.IO)
    }
    single { PlotSourceFactory(get(), get(), get(), get(), get(), get(), get(), get(), get(), Dispatchers.IO) }
    single { UnitConverter() }
    // The one file manager the legacy code also reaches through getInstance().
    single { FileManager.getInstance() }
    single<FileOutputStreamProviderInterface> { FileOutputStreamProvider() }
    single<ResourceProviderInterface>(definition = ResourceProviderFactory)
    single<FileManagerInterface>(definition = FileManagerWrapperFactory)
    single<SyncSupportFlags> {
        SyncSupportFlagStore(androidContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE))
    }

    // Gen-A overview and site selection data (the legacy database).
    single<OverviewDataProviderInterface>(definition = OverviewDataProviderFactory)
    single<TrialPermissionHandlerInterface>(definition = TrialPermissionHandlerFactory)
    single<TrialDetailProviderInterface>(definition = TrialDetailProviderFactory)
    single<OverviewVisitDataProviderInterface>(definition = OverviewVisitDataProviderFactory)
    single<PersistentFiltersStoreInterface>(definition = PersistentFiltersStoreDefinition)
    single<SitePermissionHandlerInterface>(definition = SitePermissionHandlerFactory)
    single<ApplicationContextProviderInterface>(definition = ApplicationContextProviderDefinition)
    // The reasons a user can give for changing a saved value, as the overview lists them.
    single<ChangeReasonProvider> {
        ChangeReasonOptionList(
            StaticChangeReasonItem.values().map { ChangeReasonOption(androidContext().getString(it.textResource), it.code) }
        )
    }
    // The overview screen's controller: SiteSelectionCoroutines.loadTrialData passes the change
    // reasons, the trial, site and visit ids, in this order.
    factory { (_: ChangeReasonProvider, trialId: Any, siteId: String?, visitId: String?) ->
        TrialDataController(
            get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
            trialId.toString(), siteId, visitId
        )
    }

    // Gen-B stores and loaders of the trial, site and plot screens.
    single<SiteLookup> { StoreSiteLookup(get(), get()) }
    single<Formatter> { DeviceDateFormatter() }
    single<VisitRepository> { VisitWriterImpl(get(), get(), get(), get(), Dispatchers.IO) }
    single { GridFactory(get(), get(), get(), get(), get(), get(), Dispatchers.IO) }
    single<StringLookup> { DimensionCreator(get(), get(), get(), get()) }
    single { SiteSelectionLoader(get(), get(), get(), get(), get(), get(), get(), Dispatchers.IO) }
    // The trial detail's tabs (app/selection): its details, over the trial id the fragment passes, and the
    // observation groups of a trial.
    factory { (trialId: Int) -> TrialSyncManager(get(), get(), trialId, Dispatchers.IO) }
    single { MeasurementSessionFactory(get(), get(), get(), get(), get(), get(), Dispatchers.IO) }
    single {
        DimensionSelectionDataLoader(get(), get(), get(), get(), get(), get(), get(), get(), get(), Dispatchers.IO)
    }

    // The measurement form's files and images.
    single<BitmapLoader> { FileBitmapLoader() }
    single<FileProvider2> { MediaFileProvider(get()) }
    single<OutputStreamFactory> { FileOutputStreamFactory() }
    single<ContextProvider> { AppContextProvider(androidContext()) }

    // Gen-B requests: the app version and the device with its identifier.
    single<ClientProvider> { app.auth.DeviceInfoProvider(Device(androidContext()).device_identifier) }
    single { DeviceAppInfo(get(), get()) }
    single { DatabaseUploadConfirmer(get(), get(), get()) }
    factory<MapSuspendFunction> { DatabaseUploader(get(), get(), get(), get()) }
    single { MinVersionChecker(get<AppDatabase2>().appVersionStatusQueries, get()) }
    single { RetentionStatusLoader(get(), get()) }
    // The site form: SiteLocationPresenter passes the trial id.
    factory { (formId: Int) -> FormViewModel(formId, get(), get(), get(), Dispatchers.IO) }

    // Whether old data still waits for upload (the trial expiry warning).
    single<EventListener> { PendingUploadChecker(get(), get(), get(), get(), get(), get()) }

    // View models of the screens.
    viewModel { SyncViewModel(get(), get(), get(), Dispatchers.IO) }
    viewModel { SyncSettingsViewModel(get(), get(), get(), get(), get(), get()) }
    viewModel {
        SyncFiltersViewModel(
            get<TrialFilterRepository>(), get(), get(), get<Analytics>(), get<SyncBannerDismissedUntilStore>(), get()
        )
    }
    viewModel(definition = TrialDetailViewModelDefinition)
    viewModel(definition = SyncProgressViewModelDefinition)
    viewModel { TrialListViewModel(get<Analytics>(), get(), get(), get()) }
    viewModel { VisitListViewModel(get<TrialFilterRepository>(), get(), get(), get(), get(), get(), get()) }
    viewModel { CreateVisitViewModel(get(), get(), get(), get(), get(), get()) }
    viewModel { SearchViewModel(get()) }
    viewModel(definition = SendFeedbackViewModelDefinition)
    factory { FeedbackModel() }
    factory { MfaManagementViewModel(get(), get(), Dispatchers.Main, get()) }
    factory { MfaEnrollmentViewModel(get(), get(), get(), Dispatchers.Main, get()) }
}
