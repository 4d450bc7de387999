package app.di

import app.api.ApiService
import app.cleanup.Clearable
import app.config.ApiConfig
import app.core.DispatcherProvider
import app.core.IdGenerator
import app.core.NetworkMonitor
import app.core.TimeProvider
import app.data.AttributeRepository
import app.data.DatasetRepository
import app.data.FieldRepository
import app.data.FormRepository
import app.data.GroupRepository
import app.facts.JobRepository
import app.data.MeasurementItemRepository
import app.data.MeasurementRepository
import app.data.MetadataRepository
import app.data.NoteRepository
import app.data.PhotoRepository
import app.data.PlotRepository
import app.data.ScheduleRepository
import app.data.SiteRepository
import app.data.SiteVisitRepository
import app.data.StampRepository
import app.data.SyncStateRepository
import app.data.TraitRepository
import app.data.TrialRepository
import app.data.UserRepository
import app.data.VisitRepository
import app.data.local.SqlAttributeRepository
import app.data.local.SqlDatasetRepository
import app.data.local.SqlMetadataRepository
import app.data.local.SqlNoteRepository
import app.data.local.SqlPhotoRepository
import app.data.local.SqlTraitRepository
import app.database.AppDatabase
import dimension.DimensionCreationHelper
import app.errors.ErrorReporter
import app.formatting.DateFormatter
import app.measurement.DefaultMeasurementService
import app.measurement.MeasurementService
import app.measurement.MeasurementValidator
import app.network.logging.GzipEncoder
import app.network.logging.HttpEncodingConfig
import app.network.logging.HttpLogger
import app.network.logging.HttpLoggingConfig
import app.plot.DefaultPlotFactory
import app.plot.PlotFactory
import app.scheduler.SyncScheduler
import app.scheduling.VisitScheduler
import app.session.SessionStore
import app.settings.SettingsStore
import app.storage.DatabaseProvider
import app.storage.DefaultDatabaseProvider
import app.storage.buildDatabase
import app.sync.SyncManager
import app.traits.DefaultDerivedTraitQueryGenerator
import app.database.DerivedTraitQueryGenerator
import app.database.MetadataResolver
import app.database.ReferenceResolver
import app.trial.TrialPreviewLoader
import app.trialdetail.TrialDetailLoader
import app.upload.UploadManager
import app.usecase.SyncTrialsUseCase
import app.usecase.UploadMeasurementsUseCase
import app.usecase.impl.SyncTrialsUseCaseImpl
import app.visits.DefaultVisitPlanner
import app.visits.VisitPlanner
import app.cash.sqldelight.db.SqlDriver
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpCallValidatorConfig
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.datetime.TimeZone
import kotlinx.serialization.json.Json
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module

// imports of AppModules.2.kt (merged below)
import app.backup.BackupService
import app.backup.impl.BackupServiceImpl
import app.connectivity.NetworkMonitor
import app.database.UnitConverter
import app.database.ValueFormatter
import app.database.ValueParser
import app.database.ValueParserImpl
import app.domain.EventRepository
import app.domain.ObservationRepository
import app.domain.OverviewRepository
import app.domain.PhotoRepository
import app.domain.SiteRepository
import app.domain.SyncRepository
import app.domain.TrialRepository
import app.domain.impl.EventRepositoryImpl
import app.domain.impl.ObservationRepositoryImpl
import app.domain.impl.OverviewRepositoryImpl
import app.domain.impl.PhotoRepositoryImpl
import app.domain.impl.SiteRepositoryImpl
import app.domain.impl.SyncRepositoryImpl
import app.domain.impl.TrialRepositoryImpl
import app.export.ExportService
import app.export.ExportServiceImpl
import app.files.FileStorage
import app.filter.store.ListQueries
import app.inappmessaging.local.FeedbackStoreImpl
import app.inappmessaging.local.ListStoreImpl
import app.inappmessaging.local.LocationStoreImpl
import app.inappmessaging.local.MeasurementStoreImpl
import app.inappmessaging.local.NoteStoreImpl
import app.inappmessaging.local.ObservationStoreImpl
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.ConfigStore
import app.inappmessaging.storage.CountHolder
import app.inappmessaging.storage.DatasetStore
import app.inappmessaging.storage.DraftStore
import app.inappmessaging.storage.EventStore
import app.inappmessaging.storage.FeedbackStore
import app.inappmessaging.storage.ListStore
import app.inappmessaging.storage.LocationStore
import app.inappmessaging.storage.MeasurementStore
import app.inappmessaging.storage.MemberStore
import app.inappmessaging.storage.NoteStore
import app.inappmessaging.storage.ObservationStore
import app.inappmessaging.storage.PhotoStore
import app.inappmessaging.storage.PlotStore
import app.inappmessaging.storage.ReportStore
import app.inappmessaging.storage.ScaleStore
import app.inappmessaging.storage.SessionStore
import app.inappmessaging.storage.SiteStore
import app.inappmessaging.storage.TagStore
import app.inappmessaging.storage.TraitStore
import app.inappmessaging.storage.TrialStore
import app.inappmessaging.storage.VisitStore
import app.measurement.MeasurementServiceImpl
import app.network.ApiClient
import app.remote.SyncApi
import app.remote.SyncApiImpl
import app.remote.TrialApi
import app.remote.TrialApiImpl
import app.selection.SiteSelection
import app.selection.SiteSelectionImpl
import app.settings.UserSettings
import app.sync.TrialSyncService
import app.sync.TrialSyncServiceImpl
import app.sync.VisitSyncService
import app.sync.VisitSyncServiceImpl
import app.time.TimeProvider
import app.trial3.AppDatabase2
import app.upload.UploadService
import app.upload.UploadServiceImpl
import db.query.DatabaseDriver

// imports of AppModules.3.kt (merged below)
import app.auth.AsyncAction
import auth.Key
import app.barcode.FormView
import app.callback.FileInfoCollector
import app.callback.ValueCallback
import app.conversion.UnitConverter
import app.core.Defaults
import app.data2.MeasurementFetcher
import app.database.AggregationEvaluator
import app.database.DerivedDataRepository
import app.database.ObservationProvider
import app.database.ValueResolver
import app.download.DirectoryNameProvider
import download.FileDownloader
import app.download.MimeTypeResolver
import app.facts.FactDimensionRepository
import app.facts.FactRepository2
import app.plot.db.SqlFactRepository
import app.functional.DatabasePathProvider
import invalidation.InvalidationSource
import app.repository2.ItemRepository
import app.database3.DatabaseAnalyzeTask
import app.measurement.items.MeasurementItemsBuilder
import app.models.AppConfig
import app.plot.GridDataBuilder
import app.repository.SyncGateway
import app.inappmessaging.storage.AckHolder
import app.inappmessaging.storage.CacheOps
import app.inappmessaging.storage.CampaignDao
import app.inappmessaging.storage.ClientStateDao
import app.inappmessaging.storage.ConfigWriter
import app.inappmessaging.storage.CounterDao
import app.inappmessaging.storage.DisplayDao
import app.inappmessaging.storage.EventDao
import app.inappmessaging.storage.EventMarker
import app.inappmessaging.storage.ExperimentDao
import app.inappmessaging.storage.GroupDao
import app.inappmessaging.storage.ImpressionDao
import app.inappmessaging.storage.ItemMarker
import app.inappmessaging.storage.ItemReader
import app.inappmessaging.storage.ListDao
import app.inappmessaging.storage.Lookup
import storage.LruCache2
import app.inappmessaging.storage.MapDao
import storage.MeasurementPagerAdapter
import app.inappmessaging.storage.MetricsDao
import app.inappmessaging.storage.NoteMarker
import app.inappmessaging.storage.ProgressDao
import app.inappmessaging.storage.QueueDao
import app.inappmessaging.storage.RateLimitDao
import app.inappmessaging.storage.ReadMarker
import app.inappmessaging.storage.ReaderMarker
import app.inappmessaging.storage.ReceiptMarker
import app.inappmessaging.storage.RepositoryMarker
import app.inappmessaging.storage.SessionMarker
import app.inappmessaging.storage.SetDao
import app.inappmessaging.storage.StorageDao
import app.inappmessaging.storage.StoreDao
import app.inappmessaging.storage.SyncDao
import app.inappmessaging.storage.TableDao
import app.inappmessaging.storage.TriggerDao
import storage.WindowHolder
import app.inappmessaging.storage.WriteMarker
import app.sync10.BatchExecutor
import app.sync10.DataSyncer
import app.sync10.StoreSynchronizer
import app.sync10.TaskExecutor
import tracking.TrackingLogger

// imports of AppModules.4.kt (merged below)
import api.ApiClient
import cache.Cache
import cache.MemoryCache
import clipboard.ClipboardManager
import context.RequestContext
import converter.EntryConverter
import converter.NoteConverter
import database.AppDatabase
import domain.AttachmentRepository
import domain.FileRepository
import domain.FormRepository
import domain.ItemRepository
import domain.NoteRepository
import domain.ProjectRepository
import app.facts.RecordRepository
import domain.ScheduleRepository
import domain.SettingsRepository
import domain.TagRepository
import domain.TaskRepository
import domain.UserRepository
import domain.EntryRepository
import editor.DefaultEditor
import editor.Editor
import history.HistoryManager
import input.InputHandler
import kotlinx.coroutines.Dispatchers
import layout.LayoutEngine
import media.MediaPicker
import origin.ScreenOrigin
import permissions.PermissionChecker
import pipeline.Pipeline
import pipeline.PipelineState
import pipeline.PipelineStep
import platform.DeviceInfo
import preview.PreviewRenderer
import processing.LocalProcessor
import processing.RemoteProcessor
import repository.AttachmentRepositoryImpl
import repository.EntryRepositoryImpl
import repository.ItemRepositoryImpl
import repository.NoteRepositoryImpl
import repository.RecordRepositoryImpl
import repository.TagRepositoryImpl
import runner.DefaultPipelineRunner
import runner.PipelineRunner
import runner.RunnerConfig
import screen.ScreenArgs
import screen.ScreenCallbacks
import screen.ScreenLoader
import screen.ScreenNavigator
import screen.ScreenPresenter
import screen.ScreenRepository
import selection.SelectionManager
import settings.SettingsObserver
import settings.SettingsStore
import share.ShareHandler
import source.LocalSource
import source.RemoteSource
import steps.LocalStep
import steps.RemoteStep
import support.DefaultNoteConverter
import sync.DefaultSyncService
import sync.SyncClient
import sync.SyncService
import sync.SyncStore
import tracking.DefaultTracker
import tracking.DefaultTrackerSink
import tracking.Tracker
import tracking.TrackerConfig
import tracking.TrackerFilter
import tracking.TrackerSink
import transfer.DefaultTransferManager
import transfer.DefaultTransferTarget
import transfer.TransferManager
import transfer.TransferPolicy
import transfer.TransferQueue
import transfer.TransferStore
import transfer.TransferTarget
import util.TextFormatter
import util.Validator

// imports of AppModules.5.kt (merged below)
import analytics.tracking.AnalyticsTracker
import analytics.tracking.Logger
import app.analysis.DefinitionIndex
import app.analysis.ReferenceCounter
import app.api.requests.ApiRequests
import app.api.requests.BooleanApiRequests
import app.api.requests.PlotSourceFactory
import app.api.requests.RequestTracker
import app.auth.DeviceAppInfo
import app.batch.BatchAlias
import app.callback.IndexedCallback
import app.changelog.LogRecorder
import app.core.ScopeHolder
import app.data.DataQuery
import app.data.MeasurementLoader
import app.data.MeasurementStore
import app.data.Query
import app.data2.ChartDataSource
import app.data2.ChartSource
import app.data2.DataProvider
import app.data2.GridSource
import app.data2.IndexSource
import app.data2.LookupSource
import app.data2.ResultSource
import app.filter.store.ResultsSink
import app.data2.ScatterDataSource
import app.data2.SeriesSource
import app.data2.SiteLookup
import app.database.ExpressionEvaluator
import app.database.ObservationReferenceFactory
import app.database.PlaceholderIds
import app.database.TrialResultMapper
import app.database3.DatabaseClearer
import app.dataset.Provider
import dimension.DimensionCreator
import dimension.DimensionSelectionDataLoader
import dimension.MeasurementDimensionCreator
import app.download.DownloadQueue
import app.download.DownloadRequester
import app.download.DownloadService
import app.download.DownloadTask
import app.download2.CloudSyncApi
import app.download2.Downloader
import app.download2.FileUploadApi
import app.events.callbacks.EventListener
import app.functional.DatabaseUploadConfirmer
import app.functional.MapSuspendFunction
import app.functional.ThreeArgSuspendFunction
import app.image.ImageToFilePathAdapter
import app.inappmessaging.storage.ContentProvider
import app.inappmessaging.storage.DeliveryDao
import app.inappmessaging.storage.ListenerHolder
import app.inappmessaging.storage.PagerHolder
import app.inappmessaging.storage.RecordDao
import app.inappmessaging.storage.ScheduleDao
import app.invalidation.InvalidationTracker
import login.LoginViewModel
import app.session.MeasurementSessionFactory
import app.brametor.MetaStore
import app.mfa.MfaEnrollmentViewModel
import app.mfa.MfaManagementViewModel
import app.mfa.MfaVerificationViewModel
import app.notification.NotificationTokenHandler
import app.plot.GridFactory
import app.plot.NewPlotFactory
import app.plot.PlotSeriesProvider
import app.plot.StringLookup
import app.plot.filter.TaskDispatcher
import app.plot.filter.TrialFilterController
import app.plot.filter.TrialFilterStore
import app.push.PushTokenStore
import app.receipt.ReceiptProvider
import app.reference.ReferenceLookup
import app.repository.VisitRepository
import app.repository2.SessionRepository
import app.repository2.SummaryRepository
import trial.scheduling.ScheduledVisitSyncFactory
import app.scheduler.SchedulerHolder
import app.session.LoginSessionInfo
import app.sql.SqlDriver
import app.store.DataStore
import app.sync7.SyncRequest
import app.sync7.SyncSession
import app.sync8.FileMarkHandler
import app.sync8.ItemRemover
import app.sync8.SyncHandler
import app.sync9.BatchResolver
import app.sync9.Resolver
import app.sync9.SubmitResolver
import app.tracking.EventTracker
import app.trial.AccountViewModel
import app.trial.FormViewModel
import app.trial.TrialSyncManager
import app.trial4.ScheduledVisitCounts
import app.util.NullableInt
import app.util.ValueHolder
import app.visits.SiteSelectionLoader
import org.koin.dsl.binds

// imports of AppModules.6.kt (merged below)
import A9.FactorStore
import A9.FeatureStore
import A9.MetadataStore
import A9.TraitStore
import A9.TreatmentStore
import B9.FactorRepository
import B9.FeatureRepository
import B9.MetadataRepository
import B9.TraitRepository
import B9.TreatmentRepository
import kotlin.time.Duration.Companion.seconds
import E9.DefaultValueResolver
import E9.PlaceholderIds
import E9.ValueResolver
import I9.DefaultMeasurementRepository
import I9.MeasurementRepository
import Ka.DetailViewModel
import Ka.EditorViewModel
import Ma.Defaults
import N9.ChangeLogRecorder
import N9.DefaultChangeLogRecorder
import Oa.AppDatabase
import Z9.AndroidDevice
import Z9.Device2
import Z9.IOSDevice
import networking.models.response.MinimumRequiredAndroidAppVersionResponse
import networking.models.response.MinimumRequiredAppVersionResponse
import networking.models.response.MinimumRequiredIOSAppVersionResponse
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import dataset.layout.ColumnOrdering
import dataset.layout.RowGrouper
import net.valdelia.createHttpClientEngine
import app.api.requests.DefaultTotalMeasurementsCounter
import app.api.requests.DefaultVisitPlotSource
import app.api.requests.TotalMeasurementsCounter
import app.api.requests.VisitPlotSource
import app.database3.DriverFactory

// imports of AppModules.7.kt (merged below)
import app.auth.AuthPluginHolder
import auth.getPlugin
import coordinator.DataCoordinator
import export.DefaultExportSource
import export.DefaultExporter
import export.ExportSource
import export.Exporter
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.logging.LoggingConfig
import io.ktor.serialization.kotlinx.json.json
import org.koin.core.qualifier.qualifier
import persistence.SqlCountRepository
import persistence.SqlExperimentRepository
import persistence.SqlImpressionRepository
import persistence.SqlListenerRepository
import persistence.SqlScheduleRepository
import persistence.SqlSettingsRepository
import persistence.SqlStoreRepository
import schedule.ScheduleLoader
import storage.CountRepository
import storage.ExperimentRepository
import storage.ImpressionRepository
import storage.ListenerRepository
import storage.ScheduleRepository
import storage.SettingsRepository
import storage.StoreRepository
import sync.DefaultSyncManager
import sync.DefaultSyncScheduler
import sync.SyncManager
import sync.SyncScheduler
import app.functional.DatabaseUploadWorkflow
import app.functional.DatabaseUploader
import upload.DefaultUploadTask
import upload.UploadTask
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpResponseValidator

/**
 * Built once, when first read, with its definitions added by defineAppModule; Koin runs a single's
 * lambda only when that type is first resolved, and a factory's lambda on every lookup.
 */
private val appModule: Module = module { defineAppModule() }

/**
 * One Json instance set up by configureJson and held in a val, so its configuration is built once
 * rather than on every use.
 */
private val json: Json = Json { configureJson() }

/**
 * Resolves seven collaborators, the last being the dispatcher qualified "io", and hands them
 * positionally to SyncTrialsUseCaseImpl. params is never read, so the definition works with or
 * without definition parameters. Each get throws if its type has no definition, so all of them
 * must be registered by the time a use case is first requested.
 */
private fun Scope.createSyncTrialsUseCase(params: ParametersHolder): SyncTrialsUseCase {
    val apiService = get<ApiService>()
    val trialRepository = get<TrialRepository>()
    val datasetRepository = get<DatasetRepository>()
    val siteRepository = get<SiteRepository>()
    val userRepository = get<UserRepository>()
    val errorReporter = get<ErrorReporter>()
    // The qualifier string must equal the one the dispatcher is registered under. named("io") and
    // qualifier("io") build the same string qualifier, so the lookups below that use
    // qualifier("io") reach the same definition, while a lookup without any qualifier would look
    // for an unqualified CoroutineDispatcher instead.
    val ioDispatcher = get<CoroutineDispatcher>(named("io"))
    return SyncTrialsUseCaseImpl(
        apiService,
        trialRepository,
        datasetRepository,
        siteRepository,
        userRepository,
        errorReporter,
        ioDispatcher
    )
}

/**
 * The database, validator and item repository are all resolved from the scope, so when AppDatabase
 * is a single this service shares the instance the SQL repositories below are built on. Only the
 * dispatcher needs a qualifier.
 */
private fun Scope.createMeasurementService(params: ParametersHolder): MeasurementService {
    val database = get<AppDatabase>()
    val measurementValidator = get<MeasurementValidator>()
    val measurementItemRepository = get<MeasurementItemRepository>()
    val ioDispatcher = get<CoroutineDispatcher>(named("io"))
    return DefaultMeasurementService(database, measurementValidator, measurementItemRepository, ioDispatcher)
}

/**
 * Nothing but the two resolvers is needed. A new generator is built each time this runs, and
 * whether that happens once or on every lookup depends on the service being registered as single
 * or factory.
 */
private fun Scope.createDerivedTraitQueryGenerator(params: ParametersHolder): DerivedTraitQueryGenerator =
    DefaultDerivedTraitQueryGenerator(get<ReferenceResolver>(), get<MetadataResolver>())

/**
 * Sets both the logger sink and the verbosity. The level comes from ApiConfig.logLevel, so
 * changing how much is logged is a configuration change rather than an edit here.
 */
private fun HttpLoggingConfig.configureLogging(httpLogger: HttpLogger, config: ApiConfig) {
    logger = httpLogger
    level = config.logLevel
}

/**
 * Gathers nine repositories and services plus the "io" dispatcher and passes them in the order
 * they are fetched. SyncManager's constructor is positional, so adding a dependency means keeping
 * the fetch list and the argument list aligned.
 */
private fun Scope.createSyncManager(params: ParametersHolder): SyncManager {
    val jobRepository = get<JobRepository>()
    val formRepository = get<FormRepository>()
    val fieldRepository = get<FieldRepository>()
    val trialRepository = get<TrialRepository>()
    val visitRepository = get<VisitRepository>()
    val measurementItemRepository = get<MeasurementItemRepository>()
    val scheduleRepository = get<ScheduleRepository>()
    val syncStateRepository = get<SyncStateRepository>()
    val errorReporter = get<ErrorReporter>()
    val ioDispatcher = get<CoroutineDispatcher>(named("io"))
    return SyncManager(
        jobRepository,
        formRepository,
        fieldRepository,
        trialRepository,
        visitRepository,
        measurementItemRepository,
        scheduleRepository,
        syncStateRepository,
        errorReporter,
        ioDispatcher
    )
}

/**
 * Passes only the trialQueries member of the database, not the whole AppDatabase, together with a
 * DateFormatter resolved inline.
 */
private fun Scope.createTrialPreviewLoader(params: ParametersHolder): TrialPreviewLoader {
    val database = get<AppDatabase>()
    return TrialPreviewLoader(database.trialQueries, get<DateFormatter>())
}

// The measurement repository is also registered as something that can be cleared.
private fun Scope.measurementRepositoryAsClearable(params: ParametersHolder): Clearable =
    get<MeasurementRepository>()

/**
 * Both calls receive the same config.timeoutMillis, so one configured value drives both; for
 * example, a timeoutMillis of 30000 reaches f and g unchanged.
 */
private fun HttpTimeoutConfig.configureTimeouts(config: ApiConfig) {
    f(config.timeoutMillis)
    g(config.timeoutMillis)
}

/**
 * The scope's SqlDriver and ApiConfig.databaseAdapters are handed to buildDatabase, so the adapter
 * set is chosen by configuration rather than fixed in this provider.
 */
private fun Scope.provideDatabase(params: ParametersHolder): AppDatabase {
    val config = get<ApiConfig>()
    return buildDatabase(get<SqlDriver>(), config.databaseAdapters)
}

/**
 * DefaultPlotFactory receives the group and plot repositories, the id generator and the "io"
 * dispatcher in that order. It shares the IdGenerator with the other providers here when that is
 * registered as a single.
 */
private fun Scope.createPlotFactory(params: ParametersHolder): PlotFactory {
    val groupRepository = get<GroupRepository>()
    val plotRepository = get<PlotRepository>()
    val idGenerator = get<IdGenerator>()
    val ioDispatcher = get<CoroutineDispatcher>(named("io"))
    return DefaultPlotFactory(groupRepository, plotRepository, idGenerator, ioDispatcher)
}

/**
 * SqlDatasetRepository works through datasetQueries and also gets an IdGenerator, unlike the
 * trait, metadata, attribute and note repositories, which receive only their query objects.
 */
private fun Scope.createDatasetRepository(params: ParametersHolder): DatasetRepository {
    val database = get<AppDatabase>()
    return SqlDatasetRepository(database.datasetQueries, get<IdGenerator>())
}

/**
 * GzipEncoder is set unconditionally, with no configuration switch, so any change of encoding has
 * to be made here.
 */
private fun HttpEncodingConfig.configureEncoding() {
    encoder = GzipEncoder
}

/**
 * Eight dependencies, including SyncManager. When SyncManager is registered through
 * createSyncManager, resolving an UploadManager for the first time also builds that manager and
 * all its repositories.
 */
private fun Scope.createUploadManager(params: ParametersHolder): UploadManager {
    val uploadMeasurementsUseCase = get<UploadMeasurementsUseCase>()
    val syncManager = get<SyncManager>()
    val settingsStore = get<SettingsStore>()
    val idGenerator = get<IdGenerator>()
    val networkMonitor = get<NetworkMonitor>()
    val timeProvider = get<TimeProvider>()
    val errorReporter = get<ErrorReporter>()
    val ioDispatcher = get<CoroutineDispatcher>(named("io"))
    return UploadManager(
        uploadMeasurementsUseCase,
        syncManager,
        settingsStore,
        idGenerator,
        networkMonitor,
        timeProvider,
        errorReporter,
        ioDispatcher
    )
}

/**
 * Wraps whichever AppDatabase the scope resolves, so the provider sees the same instance the SQL
 * repositories use when AppDatabase is a single.
 */
private fun Scope.createDatabaseProvider(params: ParametersHolder): DatabaseProvider =
    DefaultDatabaseProvider(get<AppDatabase>())

// The dataset repository is also registered as something that can be cleared.
private fun Scope.datasetRepositoryAsClearable(params: ParametersHolder): Clearable =
    get<DatasetRepository>()

/**
 * Passes config.baseUrl to d, adds the API key from config under the header name HttpHeaders.f,
 * and adds a "Time-Zone" header. All values are read at the moment this block runs.
 */
private fun DefaultRequest.DefaultRequestBuilder.configureDefaultRequest(config: ApiConfig) {
    d(config.baseUrl)
    header(HttpHeaders.f, config.apiKey)
    // Sends the identifier of the device's current default zone from kotlinx-datetime, for example
    // "Europe/Paris" or "UTC", as it stands when the block runs.
    header("Time-Zone", TimeZone.currentSystemDefault().id)
}

/**
 * validateResponse is passed as a function reference, so the checks applied are exactly those in
 * that function; changing validation means editing validateResponse, not this block.
 */
private fun HttpCallValidatorConfig.configureResponseValidation() {
    d(::validateResponse)
}

/**
 * formRepository is passed before jobRepository, the reverse of the fetch order. SyncScheduler's
 * parameter order decides which slot each value fills, so keep the call matched to the constructor
 * when editing.
 */
private fun Scope.createSyncScheduler(params: ParametersHolder): SyncScheduler {
    val userRepository = get<UserRepository>()
    val syncStateRepository = get<SyncStateRepository>()
    val jobRepository = get<JobRepository>()
    val formRepository = get<FormRepository>()
    val sessionStore = get<SessionStore>()
    val syncManager = get<SyncManager>()
    val ioDispatcher = get<CoroutineDispatcher>(named("io"))
    return SyncScheduler(
        userRepository,
        syncStateRepository,
        formRepository,
        jobRepository,
        sessionStore,
        syncManager,
        ioDispatcher
    )
}

/**
 * SqlTraitRepository receives only traitQueries, one query object of the shared database.
 */
private fun Scope.createTraitRepository(params: ParametersHolder): TraitRepository {
    val database = get<AppDatabase>()
    return SqlTraitRepository(database.traitQueries)
}

/**
 * Same pattern as the trait repository, using metadataQueries as the only input.
 */
private fun Scope.createMetadataRepository(params: ParametersHolder): MetadataRepository {
    val database = get<AppDatabase>()
    return SqlMetadataRepository(database.metadataQueries)
}

/**
 * VisitScheduler gets the id generator, the time provider, four repositories, the database and the
 * "io" dispatcher. Ids and timestamps come from injected providers rather than being created
 * inline.
 */
private fun Scope.createVisitScheduler(params: ParametersHolder): VisitScheduler {
    val idGenerator = get<IdGenerator>()
    val timeProvider = get<TimeProvider>()
    val userRepository = get<UserRepository>()
    val syncStateRepository = get<SyncStateRepository>()
    val stampRepository = get<StampRepository>()
    val formRepository = get<FormRepository>()
    // The database is handed over as its transacter.
    val transacter = get<AppDatabase>()
    val ioDispatcher = get<CoroutineDispatcher>(named("io"))
    return VisitScheduler(
        idGenerator,
        timeProvider,
        userRepository,
        syncStateRepository,
        stampRepository,
        formRepository,
        transacter,
        ioDispatcher
    )
}

/**
 * The attribute repository is built from attributeQueries alone.
 */
private fun Scope.createAttributeRepository(params: ParametersHolder): AttributeRepository {
    val database = get<AppDatabase>()
    return SqlAttributeRepository(database.attributeQueries)
}

/**
 * DefaultVisitPlanner takes the schedule and site-visit repositories and the id generator, and
 * gets no dispatcher, unlike most providers here.
 */
private fun Scope.createVisitPlanner(params: ParametersHolder): VisitPlanner =
    DefaultVisitPlanner(get<ScheduleRepository>(), get<SiteVisitRepository>(), get<IdGenerator>())

/**
 * Requires an Int definition parameter. Resolving with parametersOf(42) builds a loader for trial
 * 42, and resolving without an Int parameter throws at lookup time.
 */
private fun Scope.createTrialDetailLoader(params: ParametersHolder): TrialDetailLoader {
    val userRepository = get<UserRepository>()
    val errorReporter = get<ErrorReporter>()
    val trialId = params.get<Int>()
    val ioDispatcher = get<CoroutineDispatcher>(named("io"))
    return TrialDetailLoader(userRepository, errorReporter, trialId, ioDispatcher)
}

/**
 * SqlPhotoRepository takes two query objects, photoQueries and photoFileQueries, both from the
 * same database instance.
 */
private fun Scope.createPhotoRepository(params: ParametersHolder): PhotoRepository {
    val database = get<AppDatabase>()
    return SqlPhotoRepository(database.photoQueries, database.photoFileQueries)
}

/**
 * Reads the io property of the registered DispatcherProvider, so the dispatcher handed out follows
 * whatever DispatcherProvider is registered.
 */
private fun Scope.provideIoDispatcher(params: ParametersHolder): CoroutineDispatcher =
    get<DispatcherProvider>().io

/**
 * Takes nothing from the scope or the parameters; each call builds a fresh
 * DimensionCreationHelper.
 */
private fun Scope.createDimensionCreationHelper(params: ParametersHolder): DimensionCreationHelper =
    DimensionCreationHelper()

/**
 * The note repository is built from noteQueries alone.
 */
private fun Scope.createNoteRepository(params: ParametersHolder): NoteRepository {
    val database = get<AppDatabase>()
    return SqlNoteRepository(database.noteQueries)
}

// ---- merged from AppModules.2.kt: another version's providers (domain.* and local.* repositories, ObservationStore, MeasurementStore, MemberStore, ListStore)

private fun provideTrialRepository(scope: Scope, parameters: ParametersHolder): TrialRepository {
    // Combines the remote TrialApi with the SiteRepository resolved from the scope, four local
    // stores and the "io" dispatcher, passed in fetch order.
    val trialApi: TrialApi = scope.get()
    val siteRepository: SiteRepository = scope.get()
    val trialStore: TrialStore = scope.get()
    val measurementStore: MeasurementStore = scope.get()
    val memberStore: MemberStore = scope.get()
    val visitStore: VisitStore = scope.get()
    val ioDispatcher: CoroutineDispatcher = scope.get(named("io"))
    return TrialRepositoryImpl(trialApi, siteRepository, trialStore, measurementStore, memberStore, visitStore, ioDispatcher)
}

/**
 * UploadServiceImpl takes the API client, file storage, network monitor and time provider in that
 * order, with no dispatcher.
 */
private fun provideUploadService(scope: Scope, parameters: ParametersHolder): UploadService {
    return UploadServiceImpl(
        scope.get<ApiClient>(),
        scope.get<FileStorage>(),
        scope.get<NetworkMonitor>(),
        scope.get<TimeProvider>()
    )
}

/**
 * Has no dependencies; each call returns a new ValueFormatter.
 */
private fun provideValueFormatter(scope: Scope, parameters: ParametersHolder): ValueFormatter {
    return ValueFormatter()
}

/**
 * The database is fetched first but passed twelfth, after analyticsDao. SyncRepositoryImpl's
 * positional order, not the fetch order, decides where each value goes.
 */
private fun provideSyncRepository(scope: Scope, parameters: ParametersHolder): SyncRepository {
    val database: AppDatabase2 = scope.get()
    val datasetStore: DatasetStore = scope.get()
    val traitStore: TraitStore = scope.get()
    val reportStore: ReportStore = scope.get()
    val locationStore: LocationStore = scope.get()
    val feedbackStore: FeedbackStore = scope.get()
    val measurementStore: MeasurementStore = scope.get()
    val observationStore: ObservationStore = scope.get()
    val configStore: ConfigStore = scope.get()
    val siteStore: SiteStore = scope.get()
    val visitStore: VisitStore = scope.get()
    val analyticsDao: AnalyticsDao = scope.get()
    val userSettings: UserSettings = scope.get()
    val ioDispatcher: CoroutineDispatcher = scope.get(named("io"))
    return SyncRepositoryImpl(
        datasetStore,
        traitStore,
        reportStore,
        locationStore,
        feedbackStore,
        measurementStore,
        observationStore,
        configStore,
        siteStore,
        visitStore,
        analyticsDao,
        database,
        userSettings,
        ioDispatcher
    )
}

/**
 * Site selection reads the plot and site stores. provideSiteRepository below takes those same two
 * stores and this selection as well.
 */
private fun provideSiteSelection(scope: Scope, parameters: ParametersHolder): SiteSelection {
    return SiteSelectionImpl(scope.get<PlotStore>(), scope.get<SiteStore>())
}

/**
 * ListStoreImpl is built on listQueries of the AppDatabase2 instance.
 */
private fun provideListStore(scope: Scope, parameters: ParametersHolder): ListStore {
    val database: AppDatabase2 = scope.get()
    return ListStoreImpl(database.listQueries)
}

/**
 * SyncApiImpl wraps the scope's ApiClient; provideTrialApi builds TrialApiImpl from the same
 * client.
 */
private fun provideSyncApi(scope: Scope, parameters: ParametersHolder): SyncApi {
    return SyncApiImpl(scope.get<ApiClient>())
}

/**
 * Receives the site and plot stores directly, and again through SiteSelection when that comes from
 * provideSiteSelection. Both paths reach the same store instances if the stores are singles.
 */
private fun provideSiteRepository(scope: Scope, parameters: ParametersHolder): SiteRepository {
    return SiteRepositoryImpl(
        scope.get<SiteStore>(),
        scope.get<PlotStore>(),
        scope.get<SiteSelection>()
    )
}

// The list store is also served under its query interface.
private fun provideListQueries(scope: Scope, parameters: ParametersHolder): ListQueries {
    // A runtime cast of the resolved ListStore. The registered ListStore implementation must also
    // implement ListQueries; otherwise a ClassCastException is thrown when ListQueries is first
    // requested.
    return scope.get<ListStore>() as ListQueries
}

/**
 * TrialApiImpl wraps the same ApiClient as SyncApiImpl.
 */
private fun provideTrialApi(scope: Scope, parameters: ParametersHolder): TrialApi {
    return TrialApiImpl(scope.get<ApiClient>())
}

/**
 * Combines two domain repositories, six stores, the time provider and the "io" dispatcher, passed
 * in fetch order. TrialRepository itself also needs SiteRepository, so with singles both share one
 * site repository.
 */
private fun provideOverviewRepository(scope: Scope, parameters: ParametersHolder): OverviewRepository {
    val siteRepository: SiteRepository = scope.get()
    val trialRepository: TrialRepository = scope.get()
    val measurementStore: MeasurementStore = scope.get()
    val tagStore: TagStore = scope.get()
    val trialStore: TrialStore = scope.get()
    val plotStore: PlotStore = scope.get()
    val memberStore: MemberStore = scope.get()
    val observationStore: ObservationStore = scope.get()
    val timeProvider: TimeProvider = scope.get()
    val ioDispatcher: CoroutineDispatcher = scope.get(named("io"))
    return OverviewRepositoryImpl(
        siteRepository,
        trialRepository,
        measurementStore,
        tagStore,
        trialStore,
        plotStore,
        memberStore,
        observationStore,
        timeProvider,
        ioDispatcher
    )
}

/**
 * The feedback store is built on feedbackQueries of AppDatabase2.
 */
private fun provideFeedbackStore(scope: Scope, parameters: ParametersHolder): FeedbackStore {
    val database: AppDatabase2 = scope.get()
    return FeedbackStoreImpl(database.feedbackQueries)
}

/**
 * The parser's only collaborator is the registered UnitConverter.
 */
private fun provideValueParser(scope: Scope, parameters: ParametersHolder): ValueParser {
    return ValueParserImpl(scope.get<UnitConverter>())
}

/**
 * The event repository pairs the event store with the "io" dispatcher and nothing else.
 */
private fun provideEventRepository(scope: Scope, parameters: ParametersHolder): EventRepository {
    val eventStore: EventStore = scope.get()
    val ioDispatcher: CoroutineDispatcher = scope.get(named("io"))
    return EventRepositoryImpl(eventStore, ioDispatcher)
}

/**
 * The note store is built on noteQueries of AppDatabase2.
 */
private fun provideNoteStore(scope: Scope, parameters: ParametersHolder): NoteStore {
    val database: AppDatabase2 = scope.get()
    return NoteStoreImpl(database.noteQueries)
}

/**
 * ExportServiceImpl works from the DatabaseDriver directly rather than through stores or
 * repositories.
 */
private fun provideExportService(scope: Scope, parameters: ParametersHolder): ExportService {
    return ExportServiceImpl(scope.get<DatabaseDriver>())
}

/**
 * The backup service takes the settings store and the same DatabaseDriver type as the export
 * service.
 */
private fun provideBackupService(scope: Scope, parameters: ParametersHolder): BackupService {
    return BackupServiceImpl(scope.get<SettingsStore>(), scope.get<DatabaseDriver>())
}

/**
 * The location store is built on locationQueries of AppDatabase2.
 */
private fun provideLocationStore(scope: Scope, parameters: ParametersHolder): LocationStore {
    val database: AppDatabase2 = scope.get()
    return LocationStoreImpl(database.locationQueries)
}

/**
 * MeasurementServiceImpl combines the measurement, observation and event stores with the analytics
 * DAO and the "io" dispatcher, in fetch order.
 */
private fun provideMeasurementService(scope: Scope, parameters: ParametersHolder): MeasurementService {
    val measurementStore: MeasurementStore = scope.get()
    val observationStore: ObservationStore = scope.get()
    val eventStore: EventStore = scope.get()
    val analyticsDao: AnalyticsDao = scope.get()
    val ioDispatcher: CoroutineDispatcher = scope.get(named("io"))
    return MeasurementServiceImpl(measurementStore, observationStore, eventStore, analyticsDao, ioDispatcher)
}

/**
 * The photo repository pairs the photo store with the "io" dispatcher.
 */
private fun providePhotoRepository(scope: Scope, parameters: ParametersHolder): PhotoRepository {
    val photoStore: PhotoStore = scope.get()
    val ioDispatcher: CoroutineDispatcher = scope.get(named("io"))
    return PhotoRepositoryImpl(photoStore, ioDispatcher)
}

/**
 * The observation store reads through two query objects, observationQueries and
 * observationValueQueries.
 */
private fun provideObservationStore(scope: Scope, parameters: ParametersHolder): ObservationStore {
    val database: AppDatabase2 = scope.get()
    return ObservationStoreImpl(database.observationQueries, database.observationValueQueries)
}

/**
 * VisitSyncServiceImpl gets the database first, then ten stores and DAOs, then the dispatcher.
 * configStore, analyticsDao and scaleStore sit in a different order than in
 * provideTrialSyncService, so do not copy one argument list onto the other.
 */
private fun provideVisitSyncService(scope: Scope, parameters: ParametersHolder): VisitSyncService {
    val database: AppDatabase2 = scope.get()
    val configStore: ConfigStore = scope.get()
    val analyticsDao: AnalyticsDao = scope.get()
    val scaleStore: ScaleStore = scope.get()
    val listStore: ListStore = scope.get()
    val memberStore: MemberStore = scope.get()
    val countHolder: CountHolder = scope.get()
    val eventStore: EventStore = scope.get()
    val draftStore: DraftStore = scope.get()
    val photoStore: PhotoStore = scope.get()
    val sessionStore: SessionStore = scope.get()
    val ioDispatcher: CoroutineDispatcher = scope.get(named("io"))
    return VisitSyncServiceImpl(
        database,
        configStore,
        analyticsDao,
        scaleStore,
        listStore,
        memberStore,
        countHolder,
        eventStore,
        draftStore,
        photoStore,
        sessionStore,
        ioDispatcher
    )
}

/**
 * ObservationRepositoryImpl takes analyticsDao before observationStore, with the dispatcher last.
 */
private fun provideObservationRepository(scope: Scope, parameters: ParametersHolder): ObservationRepository {
    val analyticsDao: AnalyticsDao = scope.get()
    val observationStore: ObservationStore = scope.get()
    val ioDispatcher: CoroutineDispatcher = scope.get(named("io"))
    return ObservationRepositoryImpl(analyticsDao, observationStore, ioDispatcher)
}

/**
 * The measurement store is built on measurementQueries of AppDatabase2.
 */
private fun provideMeasurementStore(scope: Scope, parameters: ParametersHolder): MeasurementStore {
    val database: AppDatabase2 = scope.get()
    return MeasurementStoreImpl(database.measurementQueries)
}

/**
 * Here the order after the database is scaleStore, configStore, analyticsDao, which differs from
 * the visit sync service; each constructor's own parameter order must be kept.
 */
private fun provideTrialSyncService(scope: Scope, parameters: ParametersHolder): TrialSyncService {
    val database: AppDatabase2 = scope.get()
    val scaleStore: ScaleStore = scope.get()
    val configStore: ConfigStore = scope.get()
    val analyticsDao: AnalyticsDao = scope.get()
    val listStore: ListStore = scope.get()
    val memberStore: MemberStore = scope.get()
    val countHolder: CountHolder = scope.get()
    val eventStore: EventStore = scope.get()
    val draftStore: DraftStore = scope.get()
    val photoStore: PhotoStore = scope.get()
    val sessionStore: SessionStore = scope.get()
    val ioDispatcher: CoroutineDispatcher = scope.get(named("io"))
    return TrialSyncServiceImpl(
        database,
        scaleStore,
        configStore,
        analyticsDao,
        listStore,
        memberStore,
        countHolder,
        eventStore,
        draftStore,
        photoStore,
        sessionStore,
        ioDispatcher
    )
}

// ---- merged from AppModules.3.kt: another version's AppModules object (WindowHolder, LruCache2, TaskExecutor, MeasurementPagerAdapter, StoreSynchronizer)

/*
 * Koin definitions of the AppModules object that build the measurement items builder,
 * the fact repositories, the sync executors, the file info collector and the plot grid builder
 * from the scope's dependencies.
 * Used here, declared elsewhere in the object:
 * private fun installPlugin(action: AsyncAction, config: AppConfig, key: Key): Unit
 * private fun provideDataSource(scope: Scope, params: ParametersHolder): ListQueries
 * private fun provideFileStore(scope: Scope, params: ParametersHolder): ListQueries
 * private fun provideAccount(scope: Scope, params: ParametersHolder): DisplayDao
 * private fun createEventSink(scope: Scope, params: ParametersHolder): MeasurementFetcher
 * private fun createCacheStore(scope: Scope, params: ParametersHolder): UnitConverter
 * private fun createFeedLoader2(scope: Scope, params: ParametersHolder): FormView
 * private fun provideStorage(scope: Scope, params: ParametersHolder): WindowHolder
 * private fun provideSyncManager(scope: Scope, params: ParametersHolder): SyncGateway
 * private fun createQaRequest(scope: Scope, params: ParametersHolder): DatabasePathProvider
 * private fun installDefaults(config: qd.b_2): Unit
 */
object AppModules {
    /**
     * Resolves AppDatabase2 and hands its dimension queries and its dataset-dimension meta-limit
     * queries to FactDimensionRepository, which is returned as a QueueDao and therefore must
     * implement QueueDao. Named arguments keep each query object in its parameter whatever the
     * constructor order.
     */
    private fun createConfigStore(scope: Scope, params: ParametersHolder): QueueDao {
        val appDatabase = scope.get<AppDatabase2>()
        val dimensionQueries = appDatabase.getDimensionQueries()
        val dimensionAncestorQueries = appDatabase.getDatasetDimensionMetaLimitQueries()
        return FactDimensionRepository(
            dimensionQueries = dimensionQueries,
            dimensionAncestorQueries = dimensionAncestorQueries
        )
    }

    // The config store is also exposed under the ListQueries type.
    private fun bindConfigStore(scope: Scope, params: ParametersHolder): ListQueries = scope.get<QueueDao>() as ListQueries
    /**
     * Returns FactRepository2 as a ProgressDao, built from the dataset-dimension meta queries and
     * the schema helper of the same AppDatabase2. bindAccountStore then casts that same
     * ProgressDao to ListQueries.
     */
    private fun createAccountStore(scope: Scope, params: ParametersHolder): ProgressDao {
        val appDatabase = scope.get<AppDatabase2>()
        val factEntityQueries = appDatabase.getDatasetDimensionMetaQueries()
        val entityTypeQueries = appDatabase.getSchemaHelper()
        return FactRepository2(factEntityQueries, entityTypeQueries)
    }

    // The account store is also exposed under the ListQueries type.
    private fun bindAccountStore(scope: Scope, params: ParametersHolder): ListQueries = scope.get<ProgressDao>() as ListQueries
    /**
     * SqlFactRepository takes the SetDao instance as factEntityQueries and the SqlDriver instance as
     * driver. Swapping the named arguments for positional ones would tie them to the constructor
     * order instead.
     */
    private fun createSessionProvider(scope: Scope, params: ParametersHolder): ItemRepository {
        // All three values come from the scope. The SqlDriver is written with its full sqldelight
        // package because another SqlDriver type is imported here under the short name.
        val defaults = scope.get<Defaults>()
        val datasetDimensionMetaQueries = scope.get<SetDao>()
        val sqlDriver = scope.get<app.cash.sqldelight.db.SqlDriver>()
        return SqlFactRepository(
            defaults = defaults,
            factEntityQueries = datasetDimensionMetaQueries,
            driver = sqlDriver
        )
    }

    /**
     * Returns a StoreSynchronizer as the TaskExecutor, passing every fetched value in the exact
     * order it was fetched. The constructor is positional, so adding, removing or reordering a
     * dependency means editing both the fetch list and the call together.
     */
    private fun createMainRepository(scope: Scope, params: ParametersHolder): TaskExecutor {
        val appDatabase = scope.get<AppDatabase2>()
        val windowHolder = scope.get<WindowHolder>()
        val experimentDao = scope.get<ExperimentDao>()
        val writeMarker = scope.get<WriteMarker>()
        val syncDao = scope.get<SyncDao>()
        val readMarker = scope.get<ReadMarker>()
        val triggerDao = scope.get<TriggerDao>()
        val receiptMarker = scope.get<ReceiptMarker>()
        val lookup = scope.get<Lookup>()
        val readerMarker = scope.get<ReaderMarker>()
        val measurementPagerAdapter = scope.get<MeasurementPagerAdapter>()
        val impressionDao = scope.get<ImpressionDao>()
        val campaignDao = scope.get<CampaignDao>()
        val storeDao = scope.get<StoreDao>()
        val countHolder = scope.get<CountHolder>()
        val eventDao = scope.get<EventDao>()
        val setDao = scope.get<SetDao>()
        val counterDao = scope.get<CounterDao>()
        val tableDao = scope.get<TableDao>()
        val groupDao = scope.get<GroupDao>()
        val mapDao = scope.get<MapDao>()
        val noteMarker = scope.get<NoteMarker>()
        val itemReader = scope.get<ItemReader>()
        val itemMarker = scope.get<ItemMarker>()
        val eventMarker = scope.get<EventMarker>()
        val analyticsDao = scope.get<AnalyticsDao>()
        val storageDao = scope.get<StorageDao>()
        val progressDao = scope.get<ProgressDao>()
        val queueDao = scope.get<QueueDao>()
        val ackHolder = scope.get<AckHolder>()
        val rateLimitDao = scope.get<RateLimitDao>()
        val metricsDao = scope.get<MetricsDao>()
        val clientStateDao = scope.get<ClientStateDao>()
        val sessionMarker = scope.get<SessionMarker>()
        val configWriter = scope.get<ConfigWriter>()
        val repositoryMarker = scope.get<RepositoryMarker>()
        val lruCache = scope.get<LruCache2>()
        val displayDao = scope.get<DisplayDao>()
        val fileDownloader = scope.get<FileDownloader>()
        val aggregationEvaluator = scope.get<AggregationEvaluator>()
        val databaseAnalyzeTask = scope.get<DatabaseAnalyzeTask>()
        val invalidationSource = scope.get<InvalidationSource>()
        val trackingLogger = scope.get<TrackingLogger>()
        // The dispatcher is the last argument and the only qualified lookup in this function.
        val coroutineDispatcher = scope.get<CoroutineDispatcher>(qualifier = named("io"))
        return StoreSynchronizer(
            appDatabase,
            windowHolder,
            experimentDao,
            writeMarker,
            syncDao,
            readMarker,
            triggerDao,
            receiptMarker,
            lookup,
            readerMarker,
            measurementPagerAdapter,
            impressionDao,
            campaignDao,
            storeDao,
            countHolder,
            eventDao,
            setDao,
            counterDao,
            tableDao,
            groupDao,
            mapDao,
            noteMarker,
            itemReader,
            itemMarker,
            eventMarker,
            analyticsDao,
            storageDao,
            progressDao,
            queueDao,
            ackHolder,
            rateLimitDao,
            metricsDao,
            clientStateDao,
            sessionMarker,
            configWriter,
            repositoryMarker,
            lruCache,
            displayDao,
            fileDownloader,
            aggregationEvaluator,
            databaseAnalyzeTask,
            invalidationSource,
            trackingLogger,
            coroutineDispatcher
        )
    }

    /**
     * Builds DataSyncer as the BatchExecutor from a subset of the values createMainRepository
     * uses: it leaves out the pager adapter, invalidation source and tracking logger and uses a
     * different order, with lruCache third here. Follow DataSyncer's own parameter order rather
     * than StoreSynchronizer's.
     */
    private fun createBatchExecutor(scope: Scope, params: ParametersHolder): BatchExecutor {
        val appDatabase = scope.get<AppDatabase2>()
        val windowHolder = scope.get<WindowHolder>()
        val lruCache = scope.get<LruCache2>()
        val experimentDao = scope.get<ExperimentDao>()
        val setDao = scope.get<SetDao>()
        val tableDao = scope.get<TableDao>()
        val syncDao = scope.get<SyncDao>()
        val counterDao = scope.get<CounterDao>()
        val itemReader = scope.get<ItemReader>()
        val groupDao = scope.get<GroupDao>()
        val noteMarker = scope.get<NoteMarker>()
        val mapDao = scope.get<MapDao>()
        val campaignDao = scope.get<CampaignDao>()
        val impressionDao = scope.get<ImpressionDao>()
        val sessionMarker = scope.get<SessionMarker>()
        val eventDao = scope.get<EventDao>()
        val analyticsDao = scope.get<AnalyticsDao>()
        val itemMarker = scope.get<ItemMarker>()
        val eventMarker = scope.get<EventMarker>()
        val clientStateDao = scope.get<ClientStateDao>()
        val rateLimitDao = scope.get<RateLimitDao>()
        val metricsDao = scope.get<MetricsDao>()
        val storeDao = scope.get<StoreDao>()
        val countHolder = scope.get<CountHolder>()
        val storageDao = scope.get<StorageDao>()
        val progressDao = scope.get<ProgressDao>()
        val queueDao = scope.get<QueueDao>()
        val ackHolder = scope.get<AckHolder>()
        val repositoryMarker = scope.get<RepositoryMarker>()
        val writeMarker = scope.get<WriteMarker>()
        val readerMarker = scope.get<ReaderMarker>()
        val lookup = scope.get<Lookup>()
        val readMarker = scope.get<ReadMarker>()
        val triggerDao = scope.get<TriggerDao>()
        val receiptMarker = scope.get<ReceiptMarker>()
        val configWriter = scope.get<ConfigWriter>()
        val displayDao = scope.get<DisplayDao>()
        val fileDownloader = scope.get<FileDownloader>()
        val databaseAnalyzeTask = scope.get<DatabaseAnalyzeTask>()
        val aggregationEvaluator = scope.get<AggregationEvaluator>()
        val coroutineDispatcher = scope.get<CoroutineDispatcher>(qualifier = named("io"))
        return DataSyncer(
            appDatabase,
            windowHolder,
            lruCache,
            experimentDao,
            setDao,
            tableDao,
            syncDao,
            counterDao,
            itemReader,
            groupDao,
            noteMarker,
            mapDao,
            campaignDao,
            impressionDao,
            sessionMarker,
            eventDao,
            analyticsDao,
            itemMarker,
            eventMarker,
            clientStateDao,
            rateLimitDao,
            metricsDao,
            storeDao,
            countHolder,
            storageDao,
            progressDao,
            queueDao,
            ackHolder,
            repositoryMarker,
            writeMarker,
            readerMarker,
            lookup,
            readMarker,
            triggerDao,
            receiptMarker,
            configWriter,
            displayDao,
            fileDownloader,
            databaseAnalyzeTask,
            aggregationEvaluator,
            coroutineDispatcher
        )
    }

    /**
     * GridDataBuilder receives the SetDao as dimensionDao and the AnalyticsDao as cacheDao. The
     * dispatcher's type is inferred from the ioDispatcher parameter, so only the "io" qualifier is
     * written.
     */
    private fun createCacheService(scope: Scope, params: ParametersHolder): GridDataBuilder {
        val dimensionDao = scope.get<SetDao>()
        val cacheDao = scope.get<AnalyticsDao>()
        return GridDataBuilder(
            dimensionDao = dimensionDao,
            cacheDao = cacheDao,
            ioDispatcher = scope.get(qualifier = named("io"))
        )
    }

    /**
     * Returns DerivedDataRepository as the AggregationEvaluator. The ListDao is passed under the
     * parameter name analyticsDao, so the local names follow the constructor's parameters, not the
     * resolved types; the named arguments make that mapping explicit.
     */
    private fun createSyncRepository(scope: Scope, params: ParametersHolder): AggregationEvaluator {
        val localDataProvider = scope.get<ObservationProvider>()
        val dateTimeProvider = scope.get<ValueResolver>()
        val cacheStateOps = scope.get<CacheOps>()
        val analyticsDao = scope.get<ListDao>()
        val sqlDriver = scope.get<app.cash.sqldelight.db.SqlDriver>()
        val coroutineDispatcher = scope.get<CoroutineDispatcher>(qualifier = named("io"))
        return DerivedDataRepository(
            localDataProvider = localDataProvider,
            dateTimeProvider = dateTimeProvider,
            cacheStateOps = cacheStateOps,
            analyticsDao = analyticsDao,
            sqlDriver = sqlDriver,
            coroutineDispatcher = coroutineDispatcher
        )
    }

    /**
     * Returns FileInfoCollector as the ValueCallback, passing by name the StorageDao as
     * analyticsDao and the QueueDao as cacheDao, together with the directory-name provider, MIME
     * type resolver and "io" dispatcher.
     */
    private fun createNotifier(scope: Scope, params: ParametersHolder): ValueCallback {
        val analyticsDao = scope.get<StorageDao>()
        val cacheDao = scope.get<QueueDao>()
        val directoryNameProvider = scope.get<DirectoryNameProvider>()
        val mimeTypeResolver = scope.get<MimeTypeResolver>()
        val coroutineDispatcher = scope.get<CoroutineDispatcher>(qualifier = named("io"))
        return FileInfoCollector(
            analyticsDao = analyticsDao,
            cacheDao = cacheDao,
            directoryNameProvider = directoryNameProvider,
            mimeTypeResolver = mimeTypeResolver,
            coroutineDispatcher = coroutineDispatcher
        )
    }

    /**
     * Public wrapper that only forwards scope and params to the private createQaRequest. The
     * wrappers below likewise expose this object's private builders without adding logic.
     */
    fun qaRequestFactory(scope: Scope, params: ParametersHolder): DatabasePathProvider = createQaRequest(scope, params)
    fun remoteDataSourceProvider(scope: Scope, params: ParametersHolder): ListQueries = provideDataSource(scope, params)
    fun eventSinkProvider(scope: Scope, params: ParametersHolder): MeasurementFetcher = createEventSink(scope, params)
    fun feedLoaderProvider(scope: Scope, params: ParametersHolder): FormView = createFeedLoader2(scope, params)
    fun fileStoreProvider(scope: Scope, params: ParametersHolder): ListQueries = provideFileStore(scope, params)
    /**
     * Forwards to createNotifier above, so a lookup through it yields the FileInfoCollector built
     * there.
     */
    fun notifierProvider(scope: Scope, params: ParametersHolder): ValueCallback = createNotifier(scope, params)
    /**
     * Forwards to provideSyncManager with the same arguments.
     */
    fun syncManagerProvider(scope: Scope, params: ParametersHolder): SyncGateway = provideSyncManager(scope, params)
    fun cacheStoreProvider(scope: Scope, params: ParametersHolder): UnitConverter = createCacheStore(scope, params)
    /**
     * Passes the config straight to installDefaults and returns Unit.
     */
    fun defaultsInstaller(config: qd.b_2): Unit = installDefaults(config)
    fun storageProvider(scope: Scope, params: ParametersHolder): WindowHolder = provideStorage(scope, params)
    fun accountProvider(scope: Scope, params: ParametersHolder): DisplayDao = provideAccount(scope, params)
    /**
     * Forwards the action, config and key unchanged to installPlugin.
     */
    fun pluginInstaller(action: AsyncAction, config: AppConfig, key: Key): Unit = installPlugin(action, config, key)
}

// ---- merged from AppModules.4.kt: another program's AppModules object (editor, pipeline, notes, tags and attachments DI of another app)

/**
 * Koin definitions for the application's components.
 */
object AppModules {

    /**
     * Built with configureJson, passed here as a function reference; providePipeline hands this
     * instance to RemoteProcessor.
     */
    private val json: Json = Json(builderAction = ::configureJson)

    /**
     * DefaultSyncService combines the sync store, sync client, tracker and device info. The
     * tracker is resolved from the scope, so it is whatever provideTracker builds when that is the
     * registered definition.
     */
    private fun provideSyncService(scope: Scope, params: ParametersHolder): SyncService = DefaultSyncService(
        scope.get<SyncStore>(),
        scope.get<SyncClient>(),
        scope.get<Tracker>(),
        scope.get<DeviceInfo>(),
    )

    /**
     * RemoteSource is built from the transfer store and queue; providePipeline resolves it from
     * the scope rather than constructing it.
     */
    private fun provideRemoteSource(scope: Scope, params: ParametersHolder): RemoteSource = RemoteSource(
        scope.get<TransferStore>(),
        scope.get<TransferQueue>(),
    )

    /**
     * The record repository is built on recordQueries alone.
     */
    private fun provideRecordRepository(scope: Scope, params: ParametersHolder): RecordRepository {
        val database = scope.get<AppDatabase>()
        return RecordRepositoryImpl(database.recordQueries)
    }

    /**
     * Mixes scope values with one per-lookup value. RequestContext comes from the definition
     * parameters, so every Editor must be resolved with a RequestContext passed in; everything
     * else comes from the scope.
     */
    private fun provideEditor(scope: Scope, params: ParametersHolder): Editor {
        val layoutEngine = scope.get<LayoutEngine>()
        val inputHandler = scope.get<InputHandler>()
        val settingsStore = scope.get<SettingsStore>()
        val historyManager = scope.get<HistoryManager>()
        val previewRenderer = scope.get<PreviewRenderer>()
        val settingsObserver = scope.get<SettingsObserver>()
        val clipboardManager = scope.get<ClipboardManager>()
        // Taken from params, not the scope; resolving without a RequestContext parameter throws.
        val requestContext = params.get<RequestContext>()
        val selectionManager = scope.get<SelectionManager>()
        val tracker = scope.get<Tracker>()
        val dispatcher = scope.get<CoroutineDispatcher>(named("io"))
        return DefaultEditor(
            layoutEngine,
            inputHandler,
            settingsStore,
            historyManager,
            previewRenderer,
            settingsObserver,
            clipboardManager,
            requestContext,
            selectionManager,
            tracker,
            dispatcher,
        )
    }

    /**
     * The note converter needs the text formatter and device info; provideNoteRepository below
     * resolves it from the scope.
     */
    private fun provideNoteConverter(scope: Scope, params: ParametersHolder): NoteConverter = DefaultNoteConverter(
        scope.get<TextFormatter>(),
        scope.get<DeviceInfo>(),
    )

    /**
     * Pairs entryQueries with the registered EntryConverter, unlike the item, tag, record and
     * attachment repositories, which take only their queries.
     */
    private fun provideEntryRepository(scope: Scope, params: ParametersHolder): EntryRepository {
        val database = scope.get<AppDatabase>()
        return EntryRepositoryImpl(database.entryQueries, scope.get<EntryConverter>())
    }

    /**
     * Passes five repositories, the transfer target, the transfer queue and the "io" dispatcher in
     * fetch order.
     */
    private fun provideTransferManager(scope: Scope, params: ParametersHolder): TransferManager {
        val userRepository = scope.get<UserRepository>()
        val projectRepository = scope.get<ProjectRepository>()
        val scheduleRepository = scope.get<ScheduleRepository>()
        val settingsRepository = scope.get<SettingsRepository>()
        val fileRepository = scope.get<FileRepository>()
        val transferTarget = scope.get<TransferTarget>()
        val transferQueue = scope.get<TransferQueue>()
        val dispatcher = scope.get<CoroutineDispatcher>(named("io"))
        return DefaultTransferManager(
            userRepository,
            projectRepository,
            scheduleRepository,
            settingsRepository,
            fileRepository,
            transferTarget,
            transferQueue,
            dispatcher,
        )
    }

    /**
     * Builds both processors and both steps inline instead of resolving them, so each Pipeline
     * gets its own processor instances. Only the sources, the API client and the transfer policy
     * come from the scope.
     */
    private fun providePipeline(scope: Scope, params: ParametersHolder): Pipeline {
        // Local and remote steps, each wrapping its own processor.
        val localSource = scope.get<LocalSource>()
        val localProcessor = LocalProcessor(localSource)
        val localStep = LocalStep(localProcessor)
        val apiClient = scope.get<ApiClient>()
        val remoteSource = scope.get<RemoteSource>()
        val transferPolicy = scope.get<TransferPolicy>()
        val remoteProcessor = RemoteProcessor(apiClient, remoteSource, transferPolicy, json)
        // Steps are listed local first, then remote, and Pipeline receives them in that order.
        val steps = listOf<PipelineStep>(localStep, RemoteStep(remoteProcessor))
        return Pipeline(steps)
    }

    private fun provideItemRepository(scope: Scope, params: ParametersHolder): ItemRepository {
        val database = scope.get<AppDatabase>()
        return ItemRepositoryImpl(database.itemQueries)
    }

    /**
     * Both values are definition parameters, a String name and a RequestContext. Because their
     * types differ, each params.get finds its own value; for example, parametersOf("uploads",
     * context) yields DefaultTransferTarget("uploads", context).
     */
    private fun provideTransferTarget(scope: Scope, params: ParametersHolder): TransferTarget {
        val name = params.get<String>()
        val requestContext = params.get<RequestContext>()
        return DefaultTransferTarget(name, requestContext)
    }

    /**
     * The database is resolved once and passed sixth; the pipeline, repositories, state, runner
     * config, id generator and tracker come straight from the scope.
     */
    private fun providePipelineRunner(scope: Scope, params: ParametersHolder): PipelineRunner {
        val database = scope.get<AppDatabase>()
        return DefaultPipelineRunner(
            scope.get<Pipeline>(),
            scope.get<TaskRepository>(),
            scope.get<SettingsRepository>(),
            scope.get<PipelineState>(),
            scope.get<RunnerConfig>(),
            database,
            scope.get<IdGenerator>(),
            scope.get<Tracker>(),
        )
    }

    /**
     * NoteRepositoryImpl uses noteQueries plus the NoteConverter from provideNoteConverter when
     * that is registered.
     */
    private fun provideNoteRepository(scope: Scope, params: ParametersHolder): NoteRepository {
        val database = scope.get<AppDatabase>()
        return NoteRepositoryImpl(database.noteQueries, scope.get<NoteConverter>())
    }

    /**
     * Returns a new MemoryCache on every call; consumers share one cache only if this is
     * registered as a single.
     */
    private fun provideCache(scope: Scope, params: ParametersHolder): Cache = MemoryCache()

    /**
     * A plain constructor call. The many providers here that take an IdGenerator share one only if
     * this is registered as a single.
     */
    private fun provideIdGenerator(scope: Scope, params: ParametersHolder): IdGenerator = IdGenerator()

    /**
     * The tag repository is built on tagQueries alone.
     */
    private fun provideTagRepository(scope: Scope, params: ParametersHolder): TagRepository {
        val database = scope.get<AppDatabase>()
        return TagRepositoryImpl(database.tagQueries)
    }

    /**
     * The sink is configured from TrackerConfig, the same config that provideTracker passes
     * alongside it.
     */
    private fun provideTrackerSink(scope: Scope, params: ParametersHolder): TrackerSink =
        DefaultTrackerSink(scope.get<TrackerConfig>())

    /**
     * Three values come from the definition parameters (ScreenArgs, ScreenCallbacks,
     * ScreenOrigin), so a presenter must be resolved with all three; the other eleven come from
     * the scope.
     */
    private fun provideScreenPresenter(scope: Scope, params: ParametersHolder): ScreenPresenter {
        val settingsStore = scope.get<SettingsStore>()
        val screenRepository = scope.get<ScreenRepository>()
        val formRepository = scope.get<FormRepository>()
        val screenLoader = scope.get<ScreenLoader>()
        val permissionChecker = scope.get<PermissionChecker>()
        val idGenerator = scope.get<IdGenerator>()
        val mediaPicker = scope.get<MediaPicker>()
        val validator = scope.get<Validator>()
        val tracker = scope.get<Tracker>()
        val shareHandler = scope.get<ShareHandler>()
        val screenNavigator = scope.get<ScreenNavigator>()
        val screenArgs = params.get<ScreenArgs>()
        val screenCallbacks = params.get<ScreenCallbacks>()
        val screenOrigin = params.get<ScreenOrigin>()
        // Dispatchers.Main is used directly, not resolved from the scope, so it cannot be replaced
        // through a Koin definition.
        val mainDispatcher = Dispatchers.Main
        return ScreenPresenter(
            settingsStore,
            screenRepository,
            formRepository,
            screenLoader,
            permissionChecker,
            idGenerator,
            mediaPicker,
            validator,
            tracker,
            shareHandler,
            screenNavigator,
            screenArgs,
            screenCallbacks,
            screenOrigin,
            mainDispatcher,
        )
    }

    /**
     * The attachment repository is built on attachmentQueries alone.
     */
    private fun provideAttachmentRepository(scope: Scope, params: ParametersHolder): AttachmentRepository {
        val database = scope.get<AppDatabase>()
        return AttachmentRepositoryImpl(database.attachmentQueries)
    }

    /**
     * DefaultTracker takes config, sink and filter in that order. When provideTrackerSink is
     * registered, the sink itself is built from the same TrackerConfig.
     */
    private fun provideTracker(scope: Scope, params: ParametersHolder): Tracker = DefaultTracker(
        scope.get<TrackerConfig>(),
        scope.get<TrackerSink>(),
        scope.get<TrackerFilter>(),
    )
}

// ---- merged from AppModules.5.kt: another version's AppModules object (ValueHolder, TrialFilterStore, TrialFilterController, TaskExecutor, SyncSession, SyncRequest)

object AppModules {
    /**
     * Each bare get() infers its type from the matching constructor parameter, so every inferred
     * type still needs a definition somewhere in the graph. single entries hold one shared
     * instance; factory entries build a new object on each lookup.
     */
    private fun registerDefinitions(module: Module) {
        module.single { Defaults(get()) }
        module.single { ObservationReferenceFactory(get(), get(), get()) }
        module.single { PlaceholderIds(get(), get()) }
        module.single { ValueResolver(get()) }
        module.single { ReferenceResolver(get(), get(), get()) }
        module.single { MetadataResolver(get()) }
        module.single { TrialResultMapper(get()) }
        module.single {
            ObservationProvider(
                get(),
                get(),
                get(),
                get(),
                get()
            )
        }
        module.single { AggregationEvaluator(get(), get()) }
        module.single { ExpressionEvaluator(get()) }
        module.single { SqlDriver(get(), get(), get()) }
        // A single, so every store and DAO that resolves AppDatabase2 from this module shares one
        // database object.
        module.single { AppDatabase2(get()) }
        module.single {
            SessionRepository(
                get(),
                get(),
                get(),
                get(),
                get()
            )
        }
        module.single { ItemRepository(get(), get(), get(), get()) }
        module.single {
            SummaryRepository(
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get()
            )
        }
        module.single { CacheOps(get()) }
        module.single { ListDao(get()) }
        module.single { ConfigWriter(get(), get(), get(), get(), get()) }
        module.single { EventMarker(get()) }
        module.single { ItemMarker(get(), get()) }
        module.single { RepositoryMarker(get()) }
        module.single { ReadMarker(get()) }
        module.single { WriteMarker(get(), get()) }
        module.single { Lookup(get()) }
        module.single { CounterDao(get()) }
        module.single { SetDao(get()) }
        module.single { TableDao(get()) }
        module.single { SyncDao(get()) }
        module.single { AckHolder(get()) }
        module.single { QueueDao(get()) }
        module.single { ProgressDao(get()) }
        module.single { RecordDao(get()) }
        module.single { DeliveryDao(get()) }
        module.single { ItemReader(get()) }
        module.single { MapDao(get(), get(), get(), get()) }
        module.single { GroupDao(get()) }
        module.single { NoteMarker(get(), get()) }
        module.single { ReaderMarker(get(), get(), get()) }
        module.single { AnalyticsDao(get()) }
        module.single { CampaignDao(get()) }
        module.single { EventDao(get()) }
        module.single { ClientStateDao(get()) }
        module.single { MetricsDao(get()) }
        module.single { RateLimitDao(get(), get()) }
        module.single { PagerHolder(get()) }
        module.single { SessionMarker(get(), get()) }
        module.single { TriggerDao(get()) }
        module.single { ReceiptMarker(get(), get()) }
        module.single { CountHolder(get()) }
        module.single { StoreDao(get(), get()) }
        module.single { DisplayDao(get()) }
        module.single { ReferenceCounter(get()) }
        // A factory, so the lambda runs on each lookup, but Dispatchers.IO is one shared object
        // and every lookup therefore gets the same dispatcher. The lookups qualified with
        // named("io") or qualifier("io") resolve to this definition.
        module.factory<CoroutineDispatcher>(named("io")) { Dispatchers.IO }
        module.single { ChartSource(get()) }
        module.single {
            DataProvider(
                get(),
                get(),
                get(),
                get(),
                get()
            )
        }
        module.single { TrialFilterStore(get(), get(), get()) }
        module.single { TaskDispatcher(get()) }
        module.single { DatabaseAnalyzeTask(get(), get()) }
        module.single { Provider(get()) }
        module.single { SyncHandler(get(), get()) }
        module.single { ItemRemover(get(), get(), get()) }
        // Has no dependencies; one tracker instance is shared by all who resolve it.
        module.single { InvalidationTracker() }
        module.single { Resolver(get()) }
        module.single { SubmitResolver(get()) }
        module.single { BatchResolver(get(), get()) }
        module.single { TaskExecutor(get()) }
        module.single { ValueCallback(get()) }
        module.single { BatchExecutor(get(), get()) }
        module.single { IndexedCallback(get()) }
        module.single { DownloadQueue(get(), get(), get(), get()) }
        module.single { DownloadTask(get()) }
        // Registered under the "withParams" qualifier, so only lookups passing named("withParams")
        // find it; an unqualified get<SyncRequest>() does not match. Its constructor values still
        // come from get(), not from definition parameters.
        module.single(named("withParams")) {
            SyncRequest(
                get(),
                get(),
                get(),
                get(),
                get()
            )
        }
        module.single { Downloader(get(), get(), get()) }
        module.single { FileMarkHandler(get()) }
        module.single {
            FileUploadApi(
                get(),
                get(),
                get(),
                get(),
                get()
            )
        }
        // Another "withParams" single; as a single, one SyncSession is shared by every qualified
        // lookup.
        module.single(named("withParams")) { SyncSession(get(), get(), get(), get()) }
        module.single { DownloadService(get()) }
        module.single(named("withParams")) { DownloadRequester(get(), get(), get()) }
        module.single { ValueHolder(get()) }
        // A factory under "withParams", so each qualified lookup builds a new ApiRequests.
        module.factory(named("withParams")) { ApiRequests(get()) }
        module.factory(named("withParams")) { BooleanApiRequests(get()) }
        // A factory with no dependencies, so each lookup creates a new AccountViewModel.
        module.factory { AccountViewModel() }
        module.single { ReferenceLookup() }
        module.single(named("withParams")) { CloudSyncApi(get(), get()) }
        module.factory(named("withParams")) {
            MapSuspendFunction(
                get(),
                get(),
                get(),
                get()
            )
        }
        // A factory under "withParams": each qualified lookup builds a new DatabasePathProvider
        // from two scope values.
        module.factory(named("withParams")) {
            DatabasePathProvider(
                get(),
                get()
            )
        }
        module.single { ThreeArgSuspendFunction(get()) }
        module.single {
            MeasurementSessionFactory(
                get(),
                get(),
                get()
            )
        }
        module.single {
            NewPlotFactory(
                get(),
                get(),
                get(),
                get()
            )
        }
        // A factory: each lookup builds a new TrialSyncManager from three resolved dependencies.
        module.factory { TrialSyncManager(get(), get(), get()) }
        // A factory with no dependencies, giving a fresh NullableInt on each lookup.
        module.factory { NullableInt() }
        module.single { PushTokenStore(get()) }
        module.single { SchedulerHolder(get()) }
        module.single { ResultsSink(get()) }
        module.single { ChartDataSource(get(), get(), get()) }
        module.single { SeriesSource(get(), get()) }
        module.single { ResultSource(get(), get()) }
        module.single { IndexSource(get()) }
        module.single { LookupSource(get()) }
        module.single { RequestTracker(get()) }
        module.single { MetaStore(get()) }
        module.single { GridSource(get()) }
        module.single { MeasurementFetcher(get(), get()) }
        module.single {
            ScatterDataSource(
                get(),
                get(),
                get()
            )
        }
        module.single {
            GridDataBuilder(
                get(),
                get(),
                get()
            )
        }
        module.single { PlotSeriesProvider(get()) }
        module.single(named("withParams")) { TrialFilterController(get(), get()) }
        module.single { ReceiptProvider(get()) }
        module.factory { MeasurementLoader(get(), get()) }
        module.single { ImageToFilePathAdapter(get()) }
        module.single { DefinitionIndex(get()) }
        module.single { LogRecorder(get()) }
        module.single { MeasurementStore(get(), get()) }
        module.single { SyncGateway(get()) }
        // The dependencies of VisitRepository can be satisfied by any definition bound to the
        // matching type, including secondary types added with binds.
        // Also resolvable through the query and store interfaces it implements
        module.single { MeasurementRepository(get()) } binds arrayOf(
            Query::class, DataStore::class, DataQuery::class
        )
        module.single { DimensionCreationHelper(get(), get()) }
        module.single { DimensionCreator(get(), get()) }
        module.single { MeasurementDimensionCreator(get()) }
        module.factory { BatchAlias(get()) }
        module.single { EventTracker() }
        module.single { DatabaseClearer(get()) }
    }
}

// ---- merged from AppModules.6.kt: another version's appModule (shrunk packages A9, B9, E9, Z9 and AppDatabase)

val appModule = module {
    // Registers the value that Defaults refers to, without a constructor call, so every lookup
    // returns that one object.
    single { Defaults }
    // Registers PlaceholderIds the same way, as the one object the name refers to.
    single { PlaceholderIds }
    // The driver is created by the registered DriverFactory. As a single, later lookups reuse it
    // instead of calling createDriver again.
    single { get<DriverFactory>().createDriver() }
    // The engine and config come from the scope and the token provider from the definition
    // parameters. Because this is a single, parameters matter only on the first resolution; later
    // lookups return the same HttpClient whatever parameters they pass.
    single { params -> createHttpClient(get(), params.get(), get()) }
    // Passes Dispatchers.IO directly rather than the "io" definition, and takes two of its four
    // values from the definition parameters. As with the client above, only the first resolution's
    // parameters take effect.
    single { params -> CloudSyncApi(Dispatchers.IO, params.get(), get(), params.get()) }


    // A factory, so each lookup builds a new EditorViewModel with fresh RowGrouper and
    // ColumnOrdering instances and Dispatchers.Main. Two values are taken by type through
    // params.get() and two by index, params[2] and params[3], the third and fourth parameters.
    // Passing fewer than four makes the indexed access fail at resolution.
    factory { params ->
        EditorViewModel(
            get(), get(), get(), get(), get(), get(),
            params.get(),
            get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
            RowGrouper(), ColumnOrdering(),
            params.get(),
            params[2], params[3],
            Dispatchers.Main
        )
    }

    // Five dependencies from the scope plus a five-second Duration that is fixed here, not read
    // from configuration.
    single<ChangeLogRecorder> { DefaultChangeLogRecorder(get(), get(), get(), get(), get(), 5.seconds) }
    // Bound as MeasurementRepository, so lookups must ask for that interface type rather than for
    // DefaultMeasurementRepository.
    single<MeasurementRepository> { DefaultMeasurementRepository(get(), get(), get(), get()) }

    // FeatureStore uses two DAOs of the same AppDatabase, plotDao and rawObservationDao, and is
    // bound only under FeatureRepository.
    single<FeatureRepository> {
        val database = get<AppDatabase>()
        FeatureStore(database.plotDao, database.rawObservationDao)
    }
    // DefaultValueResolver is bound under the ValueResolver interface and takes four inferred
    // dependencies.
    single<ValueResolver> { DefaultValueResolver(get(), get(), get(), get()) }
    // TraitStore needs only traitSettingsDao.
    single<TraitRepository> { TraitStore(get<AppDatabase>().traitSettingsDao) }
    // MetadataStore is built on measurementDao and measurementValueDao of one database instance.
    single<MetadataRepository> {
        val database = get<AppDatabase>()
        MetadataStore(database.measurementDao, database.measurementValueDao)
    }
    // FactorStore is built on measurementBoxLinkDao alone.
    single<FactorRepository> { FactorStore(get<AppDatabase>().measurementBoxLinkDao) }
    // TreatmentStore is built on boxDao alone.
    single<TreatmentRepository> { TreatmentStore(get<AppDatabase>().boxDao) }

    // A factory: each lookup must supply one definition parameter, which lands eighth, and gets
    // the "io" dispatcher as the last argument; the other seven values come from the scope.
    factory<VisitPlotSource> { params ->
        DefaultVisitPlotSource(get(), get(), get(), get(), get(), get(), get(), params.get(), get(named("io")))
    }
    // Same shape as the plot source: five scope values, the definition parameter sixth, and the
    // "io" dispatcher last.
    factory<TotalMeasurementsCounter> { params ->
        DefaultTotalMeasurementsCounter(get(), get(), get(), get(), get(), params.get(), get(named("io")))
    }
    // A factory whose definition parameter is the first argument, with Dispatchers.Main passed
    // directly as the last.
    factory { params -> DetailViewModel(params.get(), get(), get(), get(), Dispatchers.Main) }
}

// Polymorphic payloads carry their concrete type in the "jsonModelType" field
private val json = Json {
    // Polymorphic values are written with a "jsonModelType" property naming their concrete type.
    // Decoding a Device2 reads that property to pick AndroidDevice or IOSDevice, and a type not
    // registered below fails with a SerializationException.
    classDiscriminator = "jsonModelType"
    serializersModule = SerializersModule {
        // Only the two listed subclasses can be encoded or decoded as Device2; a new device type
        // needs its own subclass entry here.
        polymorphic(Device2::class) {
            subclass(AndroidDevice::class, AndroidDevice.serializer())
            subclass(IOSDevice::class, IOSDevice.serializer())
        }
        // Likewise, the Android and iOS responses are the only concrete types registered for
        // MinimumRequiredAppVersionResponse.
        polymorphic(MinimumRequiredAppVersionResponse::class) {
            subclass(MinimumRequiredAndroidAppVersionResponse::class, MinimumRequiredAndroidAppVersionResponse.serializer())
            subclass(MinimumRequiredIOSAppVersionResponse::class, MinimumRequiredIOSAppVersionResponse.serializer())
        }
    }
    g(true)
    i(true)
}

// ---- merged from AppModules.7.kt: another version's providers (AppDatabase, the persistence, export and upload packages, UploadTask)

private fun Scope.createDatabasePathProvider(params: ParametersHolder): DatabasePathProvider {
    // Three values are resolved from the scope; nothing comes from the parameters.
    return DatabasePathProvider(get(), get(), get())
}

/**
 * The settings repository is built on settingsQueries alone.
 */
private fun Scope.createSettingsRepository(params: ParametersHolder): SettingsRepository {
    val database: AppDatabase = get()
    return SqlSettingsRepository(database.settingsQueries)
}

/**
 * The impression repository reads two query objects, impressionQueries and impressionEventQueries.
 */
private fun Scope.createImpressionRepository(params: ParametersHolder): ImpressionRepository {
    val database: AppDatabase = get()
    return SqlImpressionRepository(database.impressionQueries, database.impressionEventQueries)
}

// Upload task built from values passed in as definition parameters
private fun Scope.createUploadTaskFromParameters(params: ParametersHolder): UploadTask {
    // Needs three definition parameters for its first three arguments; only the fourth comes from
    // the scope. createUploadTask below builds the same type from scope values alone.
    return DefaultUploadTask(params.get(), params.get(), params.get(), get())
}

/**
 * Seven scope values, with the dispatcher qualified "io" last. qualifier("io") and named("io")
 * both produce the string qualifier "io", so this matches the same dispatcher definition as the
 * named lookups.
 */
private fun Scope.createSyncManager(params: ParametersHolder): SyncManager {
    return DefaultSyncManager(
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(qualifier = qualifier("io"))
    )
}

/**
 * The schedule repository reads scheduleQueries and scheduleEntryQueries.
 */
private fun Scope.createScheduleRepository(params: ParametersHolder): ScheduleRepository {
    val database: AppDatabase = get()
    return SqlScheduleRepository(database.scheduleQueries, database.scheduleEntryQueries)
}

/**
 * The engine is supplied by the caller rather than chosen here; configureHttpClient applies every
 * plugin and default, and the token provider and config reach the client only through that call.
 */
fun createHttpClient(
    engine: HttpClientEngine,
    tokenProvider: AsyncAction,
    config: AppConfig
): HttpClient {
    return HttpClient(engine) {
        configureHttpClient(config, tokenProvider, this)
    }
}

/**
 * All four arguments come from the scope, with no definition parameters.
 */
private fun Scope.createUploadTask(params: ParametersHolder): UploadTask {
    return DefaultUploadTask(get(), get(), get(), get())
}

/**
 * Four scope values, with the "io" dispatcher last.
 */
private fun Scope.createSyncScheduler(params: ParametersHolder): SyncScheduler {
    return DefaultSyncScheduler(get(), get(), get(), get(), get(qualifier = qualifier("io")))
}

/**
 * The experiment repository is built on experimentQueries alone.
 */
private fun Scope.createExperimentRepository(params: ParametersHolder): ExperimentRepository {
    val database: AppDatabase = get()
    return SqlExperimentRepository(database.experimentQueries)
}

/**
 * Installs onto the client config in the order written: logging only when config.isDebug is set,
 * then content negotiation, authentication, timeouts, the plugin from getPlugin, default request
 * values, redirect and success settings, and response validation.
 */
private fun configureHttpClient(
    config: AppConfig,
    tokenProvider: AsyncAction,
    httpClient: HttpClientConfig<*>
) {
    // When config.isDebug is false, no Logging plugin is installed and HTTP traffic is not logged.
    if (config.isDebug) {
        httpClient.install(Logging) {
            configureLogging(this)
        }
    }

    // Request and response bodies are handled as JSON with the Json that getAppJson returns.
    httpClient.install(ContentNegotiation) {
        configureContentNegotiation(this)
    }

    // The auth plugin comes from AuthPluginHolder and is configured with the token provider and
    // config through installDefaults.
    httpClient.install(AuthPluginHolder.getAuthPlugin()) {
        installDefaults(tokenProvider, config, this)
    }

    // Timeouts are applied from config by configureRequestPlugin.
    httpClient.install(HttpTimeout) {
        configureRequestPlugin(config, this)
    }

    httpClient.install(getPlugin()) {
        configurePlugin(this)
    }

    // Default request values are filled in from config by configureDefaultRequest.
    httpClient.defaultRequest {
        configureDefaultRequest(config, this)
    }

    // With redirects not followed and expectSuccess true, a 3xx reply is not chased, and Ktor's
    // default validation throws for any status of 300 or above: a 301 raises
    // RedirectResponseException, a 404 ClientRequestException and a 503 ServerResponseException.
    httpClient.followRedirects = false
    httpClient.expectSuccess = true

    // Extra response handling comes from configureCallHandling and runs alongside the
    // expectSuccess checks.
    httpClient.HttpResponseValidator {
        configureCallHandling(this)
    }
}

/**
 * The middle argument comes from the definition parameters; the first and third come from the
 * scope.
 */
private fun Scope.createDatabaseUploadConfirmer(params: ParametersHolder): DatabaseUploadConfirmer {
    return DatabaseUploadConfirmer(get(), params.get(), get())
}

/**
 * The database is passed sixth, among seven scope values, followed by the "io" dispatcher.
 */
private fun Scope.createDataCoordinator(params: ParametersHolder): DataCoordinator {
    val database: AppDatabase = get()
    return DataCoordinator(
        get(),
        get(),
        get(),
        get(),
        get(),
        database,
        get(),
        get(qualifier = qualifier("io"))
    )
}

/**
 * The listener repository is built on listenerQueries alone.
 */
private fun Scope.createListenerRepository(params: ParametersHolder): ListenerRepository {
    val database: AppDatabase = get()
    return SqlListenerRepository(database.listenerQueries)
}

/**
 * LogLevel.ALL logs request and response lines, headers and bodies. Header values for which
 * isSensitiveHeader returns true are masked in that output.
 */
private fun configureLogging(config: LoggingConfig) {
    config.level = LogLevel.ALL
    // Masks the values of sensitive headers in the log output
    config.sanitizeHeader { header -> isSensitiveHeader(header) }
    // Log lines go to standard output through println rather than through a logging framework.
    config.logger = object : Logger {
        override fun log(message: String) {
            println(message)
        }
    }
}

/**
 * DatabaseUploader is returned under the DatabaseUploadWorkflow type, built from four scope
 * values.
 */
private fun Scope.createDatabaseUploadWorkflow(params: ParametersHolder): DatabaseUploadWorkflow {
    return DatabaseUploader(get(), get(), get(), get())
}

/**
 * DefaultExportSource is built from two scope values.
 */
private fun Scope.createExportSource(params: ParametersHolder): ExportSource {
    return DefaultExportSource(get(), get())
}

/**
 * The count repository is built on countQueries alone.
 */
private fun Scope.createCountRepository(params: ParametersHolder): CountRepository {
    val database: AppDatabase = get()
    return SqlCountRepository(database.countQueries)
}

/**
 * Only the Authorization header counts as sensitive: isSensitiveHeader("Authorization") is true,
 * while "Content-Type" gives false and is logged in full.
 */
private fun isSensitiveHeader(header: String): Boolean {
    return header == HttpHeaders.Authorization
}

/**
 * ScheduleLoader is built from three scope values.
 */
private fun Scope.createScheduleLoader(params: ParametersHolder): ScheduleLoader {
    return ScheduleLoader(get(), get(), get())
}

/**
 * Two scope values, with the "io" dispatcher last.
 */
private fun Scope.createExporter(params: ParametersHolder): Exporter {
    return DefaultExporter(get(), get(), get(qualifier = qualifier("io")))
}

/**
 * The store repository is built on storeQueries alone.
 */
private fun Scope.createStoreRepository(params: ParametersHolder): StoreRepository {
    val database: AppDatabase = get()
    return SqlStoreRepository(database.storeQueries)
}

/**
 * The serialization settings for HTTP bodies are whatever getAppJson returns.
 */
private fun configureContentNegotiation(config: ContentNegotiationConfig) {
    config.json(getAppJson())
}
