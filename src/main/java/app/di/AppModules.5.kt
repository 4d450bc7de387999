package app.di

import analytics.tracking.AnalyticsTracker
import analytics.tracking.Logger
import app.analysis.DefinitionIndex
import app.analysis.ReferenceCounter
import app.api.requests.ApiRequests
import app.api.requests.BooleanApiRequests
import app.api.requests.PlotSourceFactory
import app.api.requests.RequestTracker
import app.auth.DeviceAppInfo
import app.barcode.FormView
import app.batch.BatchAlias
import app.callback.IndexedCallback
import app.callback.ValueCallback
import app.changelog.LogRecorder
import app.conversion.UnitConverter
import app.core.Defaults
import app.core.ScopeHolder
import app.data.DataQuery
import app.data.MeasurementLoader
import app.data.MeasurementRepository
import app.data.MeasurementStore
import app.data.Query
import app.data2.ChartDataSource
import app.data2.ChartSource
import app.data2.DataProvider
import app.data2.GridSource
import app.data2.IndexSource
import app.data2.LookupSource
import app.data2.MeasurementFetcher
import app.data2.ResultSource
import app.filter.store.ResultsSink
import app.data2.ScatterDataSource
import app.data2.SeriesSource
import app.data2.SiteLookup
import app.database.AggregationEvaluator
import app.database.ExpressionEvaluator
import app.database.MetadataResolver
import app.database.ObservationProvider
import app.database.ObservationReferenceFactory
import app.database.PlaceholderIds
import app.database.ReferenceResolver
import app.database.TrialResultMapper
import app.database.ValueResolver
import app.database3.DatabaseAnalyzeTask
import app.database3.DatabaseClearer
import app.dataset.Provider
import dimension.DimensionCreationHelper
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
import app.functional.DatabasePathProvider
import app.functional.DatabaseUploadConfirmer
import app.functional.MapSuspendFunction
import app.functional.ThreeArgSuspendFunction
import app.plot.GridDataBuilder
import app.image.ImageToFilePathAdapter
import app.inappmessaging.storage.AckHolder
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.CacheOps
import app.inappmessaging.storage.CampaignDao
import app.inappmessaging.storage.ClientStateDao
import app.inappmessaging.storage.ConfigWriter
import app.inappmessaging.storage.ContentProvider
import app.inappmessaging.storage.CountHolder
import app.inappmessaging.storage.CounterDao
import app.inappmessaging.storage.DeliveryDao
import app.inappmessaging.storage.DisplayDao
import app.inappmessaging.storage.EventDao
import app.inappmessaging.storage.EventMarker
import app.inappmessaging.storage.ExperimentDao
import app.inappmessaging.storage.GroupDao
import app.inappmessaging.storage.ImpressionDao
import app.inappmessaging.storage.ItemMarker
import app.inappmessaging.storage.ItemReader
import app.inappmessaging.storage.ListDao
import app.inappmessaging.storage.ListenerHolder
import app.inappmessaging.storage.Lookup
import app.inappmessaging.storage.MapDao
import app.inappmessaging.storage.MetricsDao
import app.inappmessaging.storage.NoteMarker
import app.inappmessaging.storage.PagerHolder
import app.inappmessaging.storage.ProgressDao
import app.inappmessaging.storage.QueueDao
import app.inappmessaging.storage.RateLimitDao
import app.inappmessaging.storage.ReadMarker
import app.inappmessaging.storage.ReaderMarker
import app.inappmessaging.storage.ReceiptMarker
import app.inappmessaging.storage.RecordDao
import app.inappmessaging.storage.RepositoryMarker
import app.inappmessaging.storage.ScheduleDao
import app.inappmessaging.storage.SessionMarker
import app.inappmessaging.storage.SetDao
import app.inappmessaging.storage.StoreDao
import app.inappmessaging.storage.SyncDao
import app.inappmessaging.storage.TableDao
import app.inappmessaging.storage.TriggerDao
import app.inappmessaging.storage.WriteMarker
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
import app.repository.SyncGateway
import app.repository.VisitRepository
import app.repository2.ItemRepository
import app.repository2.SessionRepository
import app.repository2.SummaryRepository
import trial.scheduling.ScheduledVisitSyncFactory
import app.scheduler.SchedulerHolder
import app.session.LoginSessionInfo
import app.sql.SqlDriver
import app.inappmessaging.storage.StorageDao
import app.store.DataStore
import app.sync10.BatchExecutor
import app.sync10.TaskExecutor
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
import app.trial3.AppDatabase2
import app.trial4.ScheduledVisitCounts
import app.util.NullableInt
import app.util.ValueHolder
import app.visits.SiteSelectionLoader
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.binds

object AppModules {
    /**
     * Koin runs each lambda only when its type is first requested, so the order of registration
     * here does not matter. A type that cannot be found for a get() fails at runtime on first
     * resolution, not at compile time.
     */
    private fun registerDefinitions(module: Module) {
        // Each get() is resolved from the constructor parameter's declared type. Adding or
        // reordering constructor parameters needs a matching unqualified definition for every new
        // type.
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
        // Only callers that ask with the "io" qualifier receive this dispatcher; a plain
        // get<CoroutineDispatcher>() does not see it. The factory hands back the shared
        // Dispatchers.IO object each time, so it creates no new threads per call.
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
        // Definitions under "withParams" are reachable only through named("withParams"). An
        // unqualified get() of SyncRequest will not find this one.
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
        // single with a qualifier still means one instance per container, keyed by type plus
        // "withParams".
        module.single(named("withParams")) { SyncSession(get(), get(), get(), get()) }
        module.single { DownloadService(get()) }
        module.single(named("withParams")) { DownloadRequester(get(), get(), get()) }
        module.single { ValueHolder(get()) }
        // A factory under a qualifier builds a new ApiRequests on every qualified get(). No state
        // is carried between callers.
        module.factory(named("withParams")) { ApiRequests(get()) }
        module.factory(named("withParams")) { BooleanApiRequests(get()) }
        // factory, not single, so every screen that resolves it starts from a fresh instance
        // rather than sharing one.
        module.factory { AccountViewModel() }
        module.single { ReferenceLookup() }
        module.single(named("withParams")) { CloudSyncApi(get(), get()) }
        // MapSuspendFunction is registered twice, once here under "withParams" and once
        // unqualified below. The two are separate definitions, and a caller picks one by whether
        // it passes the qualifier.
        module.factory(named("withParams")) {
            MapSuspendFunction(
                get(),
                get(),
                get(),
                get()
            )
        }
        module.factory(named("withParams")) {
            DatabasePathProvider(
                get(),
                get()
            )
        }
        // Unlike the factories around it, this is a single, so every consumer shares one instance
        // for the life of the container.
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
        // Each consumer gets its own TrialSyncManager, so nothing held inside it is seen by other
        // consumers.
        module.factory { TrialSyncManager(get(), get(), get()) }
        // Built fresh on every resolution, so two holders never alias the same value.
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
        // TrialFilterController is keyed by "withParams"; its two dependencies are resolved
        // unqualified.
        module.single(named("withParams")) { TrialFilterController(get(), get()) }
        module.single { ReceiptProvider(get()) }
        // MeasurementLoader is a factory, so each caller gets a separate loader while its
        // dependencies, if singles, stay shared.
        module.factory { MeasurementLoader(get(), get()) }
        module.single { ImageToFilePathAdapter(get()) }
        module.single { DefinitionIndex(get()) }
        // The view models below are factories, so each resolution yields a new instance. Keeping
        // one across configuration changes is up to whoever requests it.
        module.single { LogRecorder(get()) }
        module.single { MeasurementStore(get(), get()) }
        module.single { SyncGateway(get()) }
        // The dependencies of VisitRepository can be satisfied by any definition bound to the
        // matching type, including secondary types added with binds.
        // Also resolvable through the query and store interfaces it implements
        module.single { MeasurementRepository(get()) } binds arrayOf(
            Query::class, DataStore::class, DataQuery::class
        )
        // DimensionCreationHelper and DimensionCreator are singles. Any state they hold lives as
        // long as the container and is shared by every user.
        module.single { DimensionCreationHelper(get(), get()) }
        module.single { DimensionCreator(get(), get()) }
        module.single { MeasurementDimensionCreator(get()) }
        module.factory { BatchAlias(get()) }
        // EventTracker takes no dependencies, so resolving it never pulls in other definitions.
        module.single { EventTracker() }
        // DatabaseClearer is a single. Anything it keeps between calls survives until the
        // container is closed.
        module.single { DatabaseClearer(get()) }
    }
}
