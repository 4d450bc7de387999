package app.di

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
import app.trial3.AppDatabase2
import app.download.DirectoryNameProvider
import download.FileDownloader
import app.download.MimeTypeResolver
import app.facts.FactDimensionRepository
import app.facts.FactRepository2
import app.plot.db.SqlFactRepository
import app.filter.store.ListQueries
import app.functional.DatabasePathProvider
import invalidation.InvalidationSource
import app.repository2.ItemRepository
import kotlinx.coroutines.CoroutineDispatcher
import app.database3.DatabaseAnalyzeTask
import app.measurement.items.MeasurementItemsBuilder
import app.models.AppConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import app.plot.GridDataBuilder
import app.repository.SyncGateway
import app.inappmessaging.storage.AckHolder
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.CacheOps
import app.inappmessaging.storage.CampaignDao
import app.inappmessaging.storage.ClientStateDao
import app.inappmessaging.storage.ConfigWriter
import app.inappmessaging.storage.CountHolder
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
     * The repository is typed as QueueDao, so a request for QueueDao gets it. Both query objects
     * come from the same AppDatabase2 instance.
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
     * FactRepository2 is returned under the ProgressDao type. bindAccountStore later reads it back
     * through that type. Its two query arguments come from one AppDatabase2.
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
     * Every dependency is resolved before StoreSynchronizer is built. Koin throws as soon as one
     * type has no definition, so nothing is constructed on a partial graph.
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
        // Only the dispatcher needs a qualifier. The other 43 values are resolved by type alone.
        val coroutineDispatcher = scope.get<CoroutineDispatcher>(qualifier = named("io"))
        // The 44 values are passed by position. Their order must follow StoreSynchronizer's
        // constructor, and two parameters of the same type would not be caught by the compiler if
        // swapped.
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
     * This takes nearly the same dependencies as createMainRepository, but without
     * InvalidationSource and TrackingLogger, and in a different order.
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
        // The 41 values are passed by position, in DataSyncer's constructor order rather than
        // StoreSynchronizer's. Copying the argument list from createMainRepository would not match
        // it.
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
     * The SetDao instance becomes dimensionDao and the AnalyticsDao instance becomes cacheDao. The
     * dispatcher is the "io" one, resolved inline.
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
     * DerivedDataRepository is returned as AggregationEvaluator, the type that
     * createMainRepository and createBatchExecutor both request. The ListDao instance is passed as
     * analyticsDao.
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
     * FileInfoCollector gets the StorageDao instance as analyticsDao and the QueueDao instance as
     * cacheDao. The argument names follow the constructor, not the resolved types.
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
     * The public providers only forward to the private definitions. Their (Scope,
     * ParametersHolder) shape matches a Koin definition lambda whose receiver is the Scope.
     */
    fun qaRequestFactory(scope: Scope, params: ParametersHolder): DatabasePathProvider = createQaRequest(scope, params)
    /**
     * This and fileStoreProvider both return ListQueries, as do the config and account bindings.
     * Registering more than one of them under the same type and qualifier makes them compete for
     * that type.
     */
    fun remoteDataSourceProvider(scope: Scope, params: ParametersHolder): ListQueries = provideDataSource(scope, params)
    fun eventSinkProvider(scope: Scope, params: ParametersHolder): MeasurementFetcher = createEventSink(scope, params)
    fun feedLoaderProvider(scope: Scope, params: ParametersHolder): FormView = createFeedLoader2(scope, params)
    fun fileStoreProvider(scope: Scope, params: ParametersHolder): ListQueries = provideFileStore(scope, params)
    fun notifierProvider(scope: Scope, params: ParametersHolder): ValueCallback = createNotifier(scope, params)
    fun syncManagerProvider(scope: Scope, params: ParametersHolder): SyncGateway = provideSyncManager(scope, params)
    fun cacheStoreProvider(scope: Scope, params: ParametersHolder): UnitConverter = createCacheStore(scope, params)
    /**
     * This returns Unit and takes the config directly, without a scope, so it runs as a setup step
     * rather than producing a definition.
     */
    fun defaultsInstaller(config: qd.b_2): Unit = installDefaults(config)
    fun storageProvider(scope: Scope, params: ParametersHolder): WindowHolder = provideStorage(scope, params)
    fun accountProvider(scope: Scope, params: ParametersHolder): DisplayDao = provideAccount(scope, params)
    /**
     * This returns Unit, so it only applies installPlugin with the given action, config and key
     * and yields no instance.
     */
    fun pluginInstaller(action: AsyncAction, config: AppConfig, key: Key): Unit = installPlugin(action, config, key)
}
