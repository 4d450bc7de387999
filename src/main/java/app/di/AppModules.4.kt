package app.di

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
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import layout.LayoutEngine
import media.MediaPicker
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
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
import app.core.IdGenerator
import util.TextFormatter
import util.Validator

/**
 * Koin definitions for the application's components.
 */
object AppModules {

    /**
     * Built once when the object initialises; every RemoteProcessor created by providePipeline
     * shares this one instance.
     */
    private val json: Json = Json(builderAction = ::configureJson)

    /**
     * The store, client, tracker and device info are all resolved from the scope; the caller's
     * parameters are not read.
     */
    private fun provideSyncService(scope: Scope, params: ParametersHolder): SyncService = DefaultSyncService(
        scope.get<SyncStore>(),
        scope.get<SyncClient>(),
        scope.get<Tracker>(),
        scope.get<DeviceInfo>(),
    )

    /**
     * Reads TransferStore and TransferQueue from the scope; providePipeline resolves this source
     * for its remote step.
     */
    private fun provideRemoteSource(scope: Scope, params: ParametersHolder): RemoteSource = RemoteSource(
        scope.get<TransferStore>(),
        scope.get<TransferQueue>(),
    )

    /**
     * Each repository provider takes its query object from the AppDatabase resolved from the
     * scope.
     */
    private fun provideRecordRepository(scope: Scope, params: ParametersHolder): RecordRepository {
        val database = scope.get<AppDatabase>()
        return RecordRepositoryImpl(database.recordQueries)
    }

    private fun provideEditor(scope: Scope, params: ParametersHolder): Editor {
        val layoutEngine = scope.get<LayoutEngine>()
        val inputHandler = scope.get<InputHandler>()
        val settingsStore = scope.get<SettingsStore>()
        val historyManager = scope.get<HistoryManager>()
        val previewRenderer = scope.get<PreviewRenderer>()
        val settingsObserver = scope.get<SettingsObserver>()
        val clipboardManager = scope.get<ClipboardManager>()
        // Only this argument comes from the caller's parameters; resolving Editor without a
        // RequestContext supplied fails.
        val requestContext = params.get<RequestContext>()
        val selectionManager = scope.get<SelectionManager>()
        val tracker = scope.get<Tracker>()
        // Uses the dispatcher registered under the name "io"; an unnamed CoroutineDispatcher is
        // not what is injected here.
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

    private fun provideNoteConverter(scope: Scope, params: ParametersHolder): NoteConverter = DefaultNoteConverter(
        scope.get<TextFormatter>(),
        scope.get<DeviceInfo>(),
    )

    /**
     * The EntryConverter is resolved from the scope alongside the entry queries.
     */
    private fun provideEntryRepository(scope: Scope, params: ParametersHolder): EntryRepository {
        val database = scope.get<AppDatabase>()
        return EntryRepositoryImpl(database.entryQueries, scope.get<EntryConverter>())
    }

    private fun provideTransferManager(scope: Scope, params: ParametersHolder): TransferManager {
        val userRepository = scope.get<UserRepository>()
        val projectRepository = scope.get<ProjectRepository>()
        val scheduleRepository = scope.get<ScheduleRepository>()
        val settingsRepository = scope.get<SettingsRepository>()
        val fileRepository = scope.get<FileRepository>()
        val transferTarget = scope.get<TransferTarget>()
        val transferQueue = scope.get<TransferQueue>()
        // The same "io" dispatcher used by providers such as provideEditor.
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
     * The processors are constructed here rather than resolved, so each Pipeline built by this
     * provider gets its own LocalProcessor and RemoteProcessor.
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
        // The list order is the order handed to Pipeline: the local step first, then the remote
        // step.
        val steps = listOf<PipelineStep>(localStep, RemoteStep(remoteProcessor))
        return Pipeline(steps)
    }

    private fun provideItemRepository(scope: Scope, params: ParametersHolder): ItemRepository {
        val database = scope.get<AppDatabase>()
        return ItemRepositoryImpl(database.itemQueries)
    }

    /**
     * Both values come from the caller's parameters, not the scope, so TransferTarget must be
     * requested with a String and a RequestContext supplied, or resolution fails.
     */
    private fun provideTransferTarget(scope: Scope, params: ParametersHolder): TransferTarget {
        val name = params.get<String>()
        val requestContext = params.get<RequestContext>()
        return DefaultTransferTarget(name, requestContext)
    }

    /**
     * The runner receives the AppDatabase itself in addition to repositories that may be built on
     * the same database.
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
     * The NoteConverter comes from provideNoteConverter, which needs TextFormatter and DeviceInfo
     * in the scope.
     */
    private fun provideNoteRepository(scope: Scope, params: ParametersHolder): NoteRepository {
        val database = scope.get<AppDatabase>()
        return NoteRepositoryImpl(database.noteQueries, scope.get<NoteConverter>())
    }

    /**
     * Every call returns a new, empty MemoryCache and resolves nothing from the scope.
     */
    private fun provideCache(scope: Scope, params: ParametersHolder): Cache = MemoryCache()

    /**
     * Every call returns a new IdGenerator and resolves nothing from the scope.
     */
    private fun provideIdGenerator(scope: Scope, params: ParametersHolder): IdGenerator = IdGenerator()

    private fun provideTagRepository(scope: Scope, params: ParametersHolder): TagRepository {
        val database = scope.get<AppDatabase>()
        return TagRepositoryImpl(database.tagQueries)
    }

    private fun provideTrackerSink(scope: Scope, params: ParametersHolder): TrackerSink =
        DefaultTrackerSink(scope.get<TrackerConfig>())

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
        // These three come from the caller's parameters, so ScreenPresenter must be requested with
        // ScreenArgs, ScreenCallbacks and ScreenOrigin supplied.
        val screenArgs = params.get<ScreenArgs>()
        val screenCallbacks = params.get<ScreenCallbacks>()
        val screenOrigin = params.get<ScreenOrigin>()
        // Taken directly rather than from the scope, so replacing the dispatcher in the scope does
        // not reach the presenter.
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

    private fun provideAttachmentRepository(scope: Scope, params: ParametersHolder): AttachmentRepository {
        val database = scope.get<AppDatabase>()
        return AttachmentRepositoryImpl(database.attachmentQueries)
    }

    /**
     * TrackerSink is itself built from TrackerConfig, so the tracker reaches that config both
     * directly and through its sink.
     */
    private fun provideTracker(scope: Scope, params: ParametersHolder): Tracker = DefaultTracker(
        scope.get<TrackerConfig>(),
        scope.get<TrackerSink>(),
        scope.get<TrackerFilter>(),
    )
}
