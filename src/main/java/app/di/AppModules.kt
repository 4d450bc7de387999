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

private val appModule: Module = module { defineAppModule() }

private val json: Json = Json { configureJson() }

private fun Scope.createSyncTrialsUseCase(params: ParametersHolder): SyncTrialsUseCase {
    val apiService = get<ApiService>()
    val trialRepository = get<TrialRepository>()
    val datasetRepository = get<DatasetRepository>()
    val siteRepository = get<SiteRepository>()
    val userRepository = get<UserRepository>()
    val errorReporter = get<ErrorReporter>()
    // The "io" qualifier must match the name this dispatcher was registered under, or the lookup
    // fails when this use case is built.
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
 * Validation and item storage go through the validator and repository passed here, and the io
 * dispatcher is passed alongside them.
 */
private fun Scope.createMeasurementService(params: ParametersHolder): MeasurementService {
    // The service gets the whole AppDatabase, not one query set, unlike the Sql repositories.
    val database = get<AppDatabase>()
    val measurementValidator = get<MeasurementValidator>()
    val measurementItemRepository = get<MeasurementItemRepository>()
    val ioDispatcher = get<CoroutineDispatcher>(named("io"))
    return DefaultMeasurementService(database, measurementValidator, measurementItemRepository, ioDispatcher)
}

private fun Scope.createDerivedTraitQueryGenerator(params: ParametersHolder): DerivedTraitQueryGenerator =
    DefaultDerivedTraitQueryGenerator(get<ReferenceResolver>(), get<MetadataResolver>())

/**
 * The log level comes from ApiConfig, so logging detail follows that config rather than a fixed
 * value.
 */
private fun HttpLoggingConfig.configureLogging(httpLogger: HttpLogger, config: ApiConfig) {
    logger = httpLogger
    level = config.logLevel
}

/**
 * SyncManager has ten positional constructor arguments. A new dependency must go into both the
 * lookups and the call in the same position.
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
 * Only the trial query set and the date formatter are used; the rest of the database is not passed
 * on.
 */
private fun Scope.createTrialPreviewLoader(params: ParametersHolder): TrialPreviewLoader {
    val database = get<AppDatabase>()
    return TrialPreviewLoader(database.trialQueries, get<DateFormatter>())
}

// The measurement repository is also registered as something that can be cleared.
private fun Scope.measurementRepositoryAsClearable(params: ParametersHolder): Clearable =
    get<MeasurementRepository>()

private fun HttpTimeoutConfig.configureTimeouts(config: ApiConfig) {
    f(config.timeoutMillis)
    g(config.timeoutMillis)
}

/**
 * The database needs both the driver and the column adapters from ApiConfig; without matching
 * adapters, typed columns cannot be mapped.
 */
private fun Scope.provideDatabase(params: ParametersHolder): AppDatabase {
    val config = get<ApiConfig>()
    return buildDatabase(get<SqlDriver>(), config.databaseAdapters)
}

/**
 * Plot creation takes ids from the shared IdGenerator, so ids in tests follow whatever generator
 * the container provides.
 */
private fun Scope.createPlotFactory(params: ParametersHolder): PlotFactory {
    val groupRepository = get<GroupRepository>()
    val plotRepository = get<PlotRepository>()
    val idGenerator = get<IdGenerator>()
    val ioDispatcher = get<CoroutineDispatcher>(named("io"))
    return DefaultPlotFactory(groupRepository, plotRepository, idGenerator, ioDispatcher)
}

private fun Scope.createDatasetRepository(params: ParametersHolder): DatasetRepository {
    // The dataset repository also takes the IdGenerator, while the other Sql repositories take
    // only their queries.
    val database = get<AppDatabase>()
    return SqlDatasetRepository(database.datasetQueries, get<IdGenerator>())
}

private fun HttpEncodingConfig.configureEncoding() {
    // Request bodies are encoded with GzipEncoder.
    encoder = GzipEncoder
}

/**
 * UploadManager depends on SyncManager, so resolving it also builds SyncManager with all of
 * SyncManager's repositories.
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

private fun Scope.createDatabaseProvider(params: ParametersHolder): DatabaseProvider =
    DefaultDatabaseProvider(get<AppDatabase>())

// The dataset repository is also registered as something that can be cleared.
private fun Scope.datasetRepositoryAsClearable(params: ParametersHolder): Clearable =
    get<DatasetRepository>()

private fun DefaultRequest.DefaultRequestBuilder.configureDefaultRequest(config: ApiConfig) {
    d(config.baseUrl)
    header(HttpHeaders.f, config.apiKey)
    // The zone id comes from the system default each time this builder runs, so a device zone
    // change shows up in later headers.
    header("Time-Zone", TimeZone.currentSystemDefault().id)
}

private fun HttpCallValidatorConfig.configureResponseValidation() {
    d(::validateResponse)
}

/**
 * SyncScheduler also resolves SyncManager, so both schedulers and the upload manager need a
 * SyncManager definition to resolve.
 */
private fun Scope.createSyncScheduler(params: ParametersHolder): SyncScheduler {
    val userRepository = get<UserRepository>()
    val syncStateRepository = get<SyncStateRepository>()
    val jobRepository = get<JobRepository>()
    val formRepository = get<FormRepository>()
    val sessionStore = get<SessionStore>()
    val syncManager = get<SyncManager>()
    val ioDispatcher = get<CoroutineDispatcher>(named("io"))
    // Arguments are positional and formRepository comes before jobRepository here, unlike the
    // local declarations above, so this order must follow the SyncScheduler constructor.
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

private fun Scope.createTraitRepository(params: ParametersHolder): TraitRepository {
    val database = get<AppDatabase>()
    return SqlTraitRepository(database.traitQueries)
}

private fun Scope.createMetadataRepository(params: ParametersHolder): MetadataRepository {
    val database = get<AppDatabase>()
    return SqlMetadataRepository(database.metadataQueries)
}

/**
 * The IdGenerator and TimeProvider come from the container, so a test can supply fixed ones and
 * get repeatable visit schedules.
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

private fun Scope.createAttributeRepository(params: ParametersHolder): AttributeRepository {
    val database = get<AppDatabase>()
    return SqlAttributeRepository(database.attributeQueries)
}

/**
 * The visit planner uses schedules, site visits and the IdGenerator, but not the io dispatcher.
 */
private fun Scope.createVisitPlanner(params: ParametersHolder): VisitPlanner =
    DefaultVisitPlanner(get<ScheduleRepository>(), get<SiteVisitRepository>(), get<IdGenerator>())

private fun Scope.createTrialDetailLoader(params: ParametersHolder): TrialDetailLoader {
    val userRepository = get<UserRepository>()
    val errorReporter = get<ErrorReporter>()
    // The caller must pass an Int parameter when resolving TrialDetailLoader; without one the
    // parameter lookup fails and no loader is created.
    val trialId = params.get<Int>()
    val ioDispatcher = get<CoroutineDispatcher>(named("io"))
    return TrialDetailLoader(userRepository, errorReporter, trialId, ioDispatcher)
}

private fun Scope.createPhotoRepository(params: ParametersHolder): PhotoRepository {
    val database = get<AppDatabase>()
    // Photo rows and photo file rows use two query sets from the same AppDatabase instance.
    return SqlPhotoRepository(database.photoQueries, database.photoFileQueries)
}

/**
 * Every named("io") lookup in this file gets this dispatcher, so replacing DispatcherProvider (for
 * example in tests) changes the dispatcher for all of these services at once.
 */
private fun Scope.provideIoDispatcher(params: ParametersHolder): CoroutineDispatcher =
    get<DispatcherProvider>().io

/**
 * DimensionCreationHelper takes no dependencies, so a fresh helper is constructed with nothing
 * resolved from the container.
 */
private fun Scope.createDimensionCreationHelper(params: ParametersHolder): DimensionCreationHelper =
    DimensionCreationHelper()

private fun Scope.createNoteRepository(params: ParametersHolder): NoteRepository {
    val database = get<AppDatabase>()
    return SqlNoteRepository(database.noteQueries)
}
