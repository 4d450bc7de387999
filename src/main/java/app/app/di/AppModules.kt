/*
 * Builds the app's service implementations as Koin factory functions, each taking the resolving
 * Scope and the caller's ParametersHolder and returning an interface-typed instance. Dependencies
 * are looked up from the scope by type with no qualifier, except CoroutineDispatcher, which is
 * always requested under the "io" name. Several factories open AppDatabase2 and hand one of its
 * DAO accessors to a repository. Some factories request types that others here produce, such as
 * StorageDao, LruCache2, ArchiveWriter, CatalogFetcher and PreferenceStore, so those types must be
 * resolvable whenever the dependent factory runs. Only createDownloadQueue and
 * createSessionController read a call-time parameter.
 */
package app.di

import archive.ArchiveStore
import archive.ArchiveWriter
import archive.DefaultArchiveWriter
import auth.TokenStore
import catalog.CatalogFetcher
import catalog.CatalogRepository
import catalog.CatalogSource
import catalog.DefaultCatalogRepository
import catalog.RemoteCatalogFetcher
import client.ApiClient
import app.trial3.AppDatabase2
import datastore.PreferenceStore
import app.inappmessaging.storage.AckHolder
import domain.AnnotationSource
import domain.BookmarkSource
import app.inappmessaging.storage.ConfigWriter
import app.inappmessaging.storage.EventDao
import app.inappmessaging.storage.ExperimentDao
import domain.FolderDao
import domain.HighlightSource
import app.inappmessaging.storage.ImpressionDao
import domain.LabelDao
import domain.LibraryDao
import app.inappmessaging.storage.Lookup
import domain.LruCache2
import app.inappmessaging.storage.ProgressDao
import app.inappmessaging.storage.QueueDao
import app.inappmessaging.storage.RateLimitDao
import app.inappmessaging.storage.ReaderMarker
import domain.ReadingProgressSource
import app.inappmessaging.storage.ScheduleDao
import app.inappmessaging.storage.StorageDao
import app.inappmessaging.storage.SyncDao
import domain.TagDao
import domain.VolumeDao
import events.EventChannel
import files.FileIndex
import app.callback.FileInfoCollectorByIndex
import app.callback.IndexedCallback
import formatting.DefaultTextFormatter
import formatting.TextFormatter
import history.HistoryCleaner
import history.HistoryDao
import app.repository2.ItemRepository
import jobs.JobQueue
import kotlinx.coroutines.CoroutineDispatcher
import launch.LaunchArguments
import app.facts.AnalysisRepository
import local.AnnotationRepository
import local.BookmarkRepository
import local.HighlightRepository
import app.facts.PlotRepository
import local.ReadingProgressRepository
import model.ModelCatalog
import model.ModelDescriptor
import model.ModelLoader
import model.ModelRegistry
import org.koin.core.error.DefinitionParameterException
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.ext.getFullName
import overview.DefaultOverviewProvider
import overview.OverviewProvider
import preferences.DefaultPreferenceRepository
import preferences.PreferenceRepository
import preferences.PreferenceStoreProvider
import quota.QuotaTracker
import search.DefaultSearchIndex
import search.SearchCoordinator
import search.SearchIndex
import session.DefaultSessionController
import session.SessionController
import state.AppStateAccessor
import app.download.AppStateManager
import state.DownloadStateAccessor
import app.download.DownloadStateManager
import state.StateStore
import storage.CacheSource
import sync.DefaultSyncManager
import sync.SyncManager
import sync.SyncSettings
import app.plot.filter.TrialDataSource
import app.plot.filter.TrialFilterSource
import app.conversion.UnitConverter

/**
 * Holds only private factory functions and no state, so every call builds a fresh object graph
 * from whatever the scope resolves at that moment.
 */
object AppModules {

  /**
   * Collects eight scope-resolved dependencies plus a LaunchArguments that must come from the
   * definition parameters rather than the scope. If the caller passed none, getOrNull yields null
   * and the elvis throws DefinitionParameterException with the class's full name. The arguments
   * are passed by name, so their order here does not matter, but each name must match a
   * TrialFilterSource constructor parameter.
   */
  private fun createDownloadQueue(
    scope: Scope,
    params: ParametersHolder,
  ): TrialDataSource {
    return TrialFilterSource(
      scanDao = scope.get<ImpressionDao>(null, null),
      itemDao = scope.get<ScheduleDao>(null, null),
      progressDao = scope.get<ExperimentDao>(null, null),
      storageManager = scope.get<Lookup>(null, null),
      entrySanitizer = scope.get<ReaderMarker>(null, null),
      pageCountReader = scope.get<EventDao>(null, null),
      searchDao = scope.get<SyncDao>(null, null),
      auditRepo = params.getOrNull<LaunchArguments>(LaunchArguments::class)
        ?: throw DefinitionParameterException("No value found for type '" + LaunchArguments::class.getFullName() + "'"),
      ioDispatcher = scope.get<CoroutineDispatcher>(
        qualifier = named("io"),
        parameters = null,
      ),
    )
  }

  /**
   * Exposes AnalysisRepository under the StorageDao type. Its first argument is the DAO taken from
   * the resolved AppDatabase2, so resolution fails if the database cannot be built.
   */
  private fun createAccountRepository2(
    scope: Scope,
    params: ParametersHolder,
  ): StorageDao {
    return AnalysisRepository(
      das = (scope.get<AppDatabase2>(null, null)).analysisDao(),
      qaDao = scope.get<ItemRepository>(null, null),
    )
  }

  /**
   * dirNames and createResolver use scope.get without a type argument, so Kotlin infers the
   * requested type from the matching FileInfoCollectorByIndex constructor parameters. Changing
   * those parameter types changes what is looked up.
   */
  private fun createUploadWorker(
    scope: Scope,
    params: ParametersHolder,
  ): IndexedCallback {
    return FileInfoCollectorByIndex(
      piDao = scope.get<StorageDao>(null, null),
      itemDao = scope.get<QueueDao>(null, null),
      dirNames = scope.get(null, null),
      createResolver = scope.get(null, null),
      ioDispatcher = scope.get<CoroutineDispatcher>(
        qualifier = named("io"),
        parameters = null,
      ),
    )
  }

  /**
   * Needs nothing from the scope or the parameters, and each call constructs a new UnitConverter.
   */
  private fun createCacheStore(scope: Scope, params: ParametersHolder): UnitConverter {
    return UnitConverter()
  }

  /**
   * Exposes PlotRepository under the LruCache2 type, backed by the plot DAO of the resolved
   * database.
   */
  private fun createStorageAdapter(
    scope: Scope,
    params: ParametersHolder,
  ): LruCache2 {
    return PlotRepository(
      symbolDao = (scope.get<AppDatabase2>(null, null)).plotDao(),
    )
  }

  /**
   * Wires AppStateManager with the same two inputs that createFeedReader gives
   * DownloadStateManager: the ConfigWriter and the io dispatcher.
   */
  private fun createFeedLoader(
    scope: Scope,
    params: ParametersHolder,
  ): AppStateAccessor {
    return AppStateManager(
      configWriter = scope.get<ConfigWriter>(null, null),
      ioDispatcher = scope.get<CoroutineDispatcher>(
        qualifier = named("io"),
        parameters = null,
      ),
    )
  }

  /**
   * Delegates creation to PreferenceStoreProvider.createStore(), so every call of this factory
   * calls createStore again.
   */
  private fun providePreferenceStore(
    scope: Scope,
    params: ParametersHolder,
  ): PreferenceStore {
    return scope.get<PreferenceStoreProvider>(null, null).createStore()
  }

  /**
   * Resolves nothing new; it reuses the LruCache2 lookup. If the resolved object does not also
   * implement CacheSource, the unchecked cast throws ClassCastException at resolution time.
   */
  private fun provideCacheSource(
    scope: Scope,
    params: ParametersHolder,
  ): CacheSource {
    // The registered LruCache2 instance also serves as the cache source
    return scope.get<LruCache2>(null, null) as CacheSource
  }

  private fun createFeedReader(
    scope: Scope,
    params: ParametersHolder,
  ): DownloadStateAccessor {
    return DownloadStateManager(
      configWriter = scope.get<ConfigWriter>(null, null),
      ioDispatcher = scope.get<CoroutineDispatcher>(
        qualifier = named("io"),
        parameters = null,
      ),
    )
  }

  /**
   * The PreferenceStore it requests is the type providePreferenceStore returns.
   */
  private fun providePreferenceRepository(
    scope: Scope,
    params: ParametersHolder,
  ): PreferenceRepository {
    return DefaultPreferenceRepository(scope.get<PreferenceStore>(null, null))
  }

  private fun createBookmarkSource(
    scope: Scope,
    params: ParametersHolder,
  ): BookmarkSource {
    val database = scope.get<AppDatabase2>(null, null)
    return BookmarkRepository(database.bookmarkDao())
  }

  /**
   * All arguments are positional, so their order must match the DefaultSessionController
   * constructor exactly. As in createDownloadQueue, a missing LaunchArguments parameter ends
   * resolution with DefinitionParameterException.
   */
  private fun createSessionController(
    scope: Scope,
    params: ParametersHolder,
  ): SessionController {
    return DefaultSessionController(
      scope.get<ArchiveStore>(null, null),
      scope.get<TokenStore>(null, null),
      scope.get<CatalogSource>(null, null),
      scope.get<JobQueue>(null, null),
      scope.get<FileIndex>(null, null),
      scope.get<CatalogRepository>(null, null),
      scope.get<QuotaTracker>(null, null),
      params.getOrNull<LaunchArguments>(LaunchArguments::class)
        ?: throw DefinitionParameterException("No value found for type '" + LaunchArguments::class.getFullName() + "'"),
      scope.get<EventChannel>(null, null),
      scope.get<CoroutineDispatcher>(
        qualifier = named("io"),
        parameters = null,
      ),
    )
  }

  /**
   * Returns the concrete SearchCoordinator type, and its seven dependencies are passed
   * positionally.
   */
  private fun createSearchCoordinator(
    scope: Scope,
    params: ParametersHolder,
  ): SearchCoordinator {
    return SearchCoordinator(
      scope.get<LibraryDao>(null, null),
      scope.get<TagDao>(null, null),
      scope.get<RateLimitDao>(null, null),
      scope.get<ModelRegistry>(null, null),
      scope.get<ModelLoader>(null, null),
      scope.get<EventChannel>(null, null),
      scope.get<CoroutineDispatcher>(
        qualifier = named("io"),
        parameters = null,
      ),
    )
  }

  /**
   * Takes only ModelCatalog and SyncSettings, with no dispatcher, unlike most factories here.
   */
  private fun createSyncManager(
    scope: Scope,
    params: ParametersHolder,
  ): SyncManager {
    return DefaultSyncManager(
      scope.get<ModelCatalog>(null, null),
      scope.get<SyncSettings>(null, null),
    )
  }

  /**
   * Combines the ApiClient, the StateStore and the io dispatcher, passed in that positional order.
   */
  private fun createCatalogFetcher(
    scope: Scope,
    params: ParametersHolder,
  ): CatalogFetcher {
    return RemoteCatalogFetcher(
      scope.get<ApiClient>(null, null),
      scope.get<StateStore>(null, null),
      scope.get<CoroutineDispatcher>(
        qualifier = named("io"),
        parameters = null,
      ),
    )
  }

  /**
   * Uses no dispatcher; the four lookups are passed positionally.
   */
  private fun createSearchIndex(
    scope: Scope,
    params: ParametersHolder,
  ): SearchIndex {
    return DefaultSearchIndex(
      scope.get<SyncDao>(null, null),
      scope.get<FolderDao>(null, null),
      scope.get<LabelDao>(null, null),
      scope.get<ModelRegistry>(null, null),
    )
  }

  /**
   * Wraps the highlight DAO of the resolved database in HighlightRepository.
   */
  private fun createHighlightSource(
    scope: Scope,
    params: ParametersHolder,
  ): HighlightSource {
    val database = scope.get<AppDatabase2>(null, null)
    return HighlightRepository(database.highlightDao())
  }

  /**
   * Its StorageDao input is the type that createAccountRepository2 produces, so building an
   * ArchiveWriter also builds an AnalysisRepository if nothing else is bound to StorageDao.
   */
  private fun createArchiveWriter(
    scope: Scope,
    params: ParametersHolder,
  ): ArchiveWriter {
    return DefaultArchiveWriter(
      scope.get<StorageDao>(null, null),
      scope.get<QueueDao>(null, null),
      scope.get<CoroutineDispatcher>(
        qualifier = named("io"),
        parameters = null,
      ),
    )
  }

  /**
   * The two trailing integer literals are fixed here, so every formatter built by this function
   * gets the same pair of values, passed positionally after the UnitConverter.
   */
  private fun createTextFormatter(
    scope: Scope,
    params: ParametersHolder,
  ): TextFormatter {
    return DefaultTextFormatter(
      scope.get<ModelLoader>(null, null),
      scope.get<ModelDescriptor>(null, null),
      scope.get<UnitConverter>(null, null),
      17,
      6,
    )
  }

  /**
   * Resolves the database once and passes three of its DAOs, so all three come from the same
   * AppDatabase2 instance.
   */
  private fun createReadingProgressSource(
    scope: Scope,
    params: ParametersHolder,
  ): ReadingProgressSource {
    val database = scope.get<AppDatabase2>(null, null)
    return ReadingProgressRepository(
      database.readingProgressDao(),
      database.readingSessionDao(),
      database.readingGoalDao(),
    )
  }

  /**
   * Requests ArchiveWriter and CatalogFetcher, the types that createArchiveWriter and
   * createCatalogFetcher return. CatalogRepository is in turn requested by
   * createSessionController, so building a session controller pulls in this whole chain.
   */
  private fun createCatalogRepository(
    scope: Scope,
    params: ParametersHolder,
  ): CatalogRepository {
    return DefaultCatalogRepository(
      scope.get<HistoryDao>(null, null),
      scope.get<HistoryCleaner>(null, null),
      scope.get<ArchiveWriter>(null, null),
      scope.get<CatalogSource>(null, null),
      scope.get<CatalogFetcher>(null, null),
      scope.get<CoroutineDispatcher>(
        qualifier = named("io"),
        parameters = null,
      ),
    )
  }

  /**
   * Gathers eight data sources plus the io dispatcher. LruCache2 here is the same type that
   * createStorageAdapter provides as PlotRepository.
   */
  private fun createOverviewProvider(
    scope: Scope,
    params: ParametersHolder,
  ): OverviewProvider {
    return DefaultOverviewProvider(
      scope.get<VolumeDao>(null, null),
      scope.get<StorageDao>(null, null),
      scope.get<QueueDao>(null, null),
      scope.get<SyncDao>(null, null),
      scope.get<TagDao>(null, null),
      scope.get<ProgressDao>(null, null),
      scope.get<AckHolder>(null, null),
      scope.get<LruCache2>(null, null),
      scope.get<CoroutineDispatcher>(
        qualifier = named("io"),
        parameters = null,
      ),
    )
  }

  /**
   * Wraps the annotation DAO of the resolved database in AnnotationRepository.
   */
  private fun createAnnotationSource(
    scope: Scope,
    params: ParametersHolder,
  ): AnnotationSource {
    val database = scope.get<AppDatabase2>(null, null)
    return AnnotationRepository(database.annotationDao())
  }
}
