package app.di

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
import app.measurement.MeasurementService
import app.measurement.MeasurementServiceImpl
import app.network.ApiClient
import app.remote.SyncApi
import app.remote.SyncApiImpl
import app.remote.TrialApi
import app.remote.TrialApiImpl
import app.selection.SiteSelection
import app.selection.SiteSelectionImpl
import app.settings.SettingsStore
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
import kotlinx.coroutines.CoroutineDispatcher
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Every provider has the (Scope, ParametersHolder) shape of a Koin definition lambda. None of them
 * reads the parameters; all inputs come from scope.get().
 */
private fun provideTrialRepository(scope: Scope, parameters: ParametersHolder): TrialRepository {
    val trialApi: TrialApi = scope.get()
    val siteRepository: SiteRepository = scope.get()
    val trialStore: TrialStore = scope.get()
    val measurementStore: MeasurementStore = scope.get()
    val memberStore: MemberStore = scope.get()
    val visitStore: VisitStore = scope.get()
    // The dispatcher is looked up under the qualifier "io". An unqualified CoroutineDispatcher
    // binding does not satisfy this lookup, and Koin throws when no definition matches the
    // qualifier. Every provider below that takes a dispatcher relies on the same name.
    val ioDispatcher: CoroutineDispatcher = scope.get(named("io"))
    return TrialRepositoryImpl(trialApi, siteRepository, trialStore, measurementStore, memberStore, visitStore, ioDispatcher)
}

private fun provideUploadService(scope: Scope, parameters: ParametersHolder): UploadService {
    // The client, file storage, network monitor and time provider are passed positionally in
    // constructor order.
    return UploadServiceImpl(
        scope.get<ApiClient>(),
        scope.get<FileStorage>(),
        scope.get<NetworkMonitor>(),
        scope.get<TimeProvider>()
    )
}

private fun provideValueFormatter(scope: Scope, parameters: ParametersHolder): ValueFormatter {
    // ValueFormatter takes nothing from the scope, unlike ValueParser, which needs a
    // UnitConverter.
    return ValueFormatter()
}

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
    // Arguments are positional and follow the constructor, not the order they were fetched in. The
    // database goes twelfth, after analyticsDao, even though it is fetched first.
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

private fun provideSiteSelection(scope: Scope, parameters: ParametersHolder): SiteSelection {
    return SiteSelectionImpl(scope.get<PlotStore>(), scope.get<SiteStore>())
}

private fun provideListStore(scope: Scope, parameters: ParametersHolder): ListStore {
    val database: AppDatabase2 = scope.get()
    // Each store wraps one query group taken from the shared AppDatabase2 instance resolved from
    // this scope.
    return ListStoreImpl(database.listQueries)
}

private fun provideSyncApi(scope: Scope, parameters: ParametersHolder): SyncApi {
    return SyncApiImpl(scope.get<ApiClient>())
}

private fun provideSiteRepository(scope: Scope, parameters: ParametersHolder): SiteRepository {
    // SiteRepository resolves SiteSelection, which reads the same SiteStore and PlotStore that are
    // passed here directly.
    return SiteRepositoryImpl(
        scope.get<SiteStore>(),
        scope.get<PlotStore>(),
        scope.get<SiteSelection>()
    )
}

// The list store is also served under its query interface.
private fun provideListQueries(scope: Scope, parameters: ParametersHolder): ListQueries {
    // The cast succeeds only while the object bound as ListStore also implements ListQueries. If
    // that binding is replaced by a class that does not, resolving ListQueries throws
    // ClassCastException rather than failing at startup.
    return scope.get<ListStore>() as ListQueries
}

private fun provideTrialApi(scope: Scope, parameters: ParametersHolder): TrialApi {
    return TrialApiImpl(scope.get<ApiClient>())
}

private fun provideOverviewRepository(scope: Scope, parameters: ParametersHolder): OverviewRepository {
    // OverviewRepository needs both SiteRepository and TrialRepository, and TrialRepository itself
    // resolves SiteRepository. The chain must stay acyclic, because Koin resolves each get()
    // recursively when the object is built. A dependency from SiteRepository back to either
    // repository would make that recursion loop.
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

private fun provideFeedbackStore(scope: Scope, parameters: ParametersHolder): FeedbackStore {
    val database: AppDatabase2 = scope.get()
    return FeedbackStoreImpl(database.feedbackQueries)
}

private fun provideValueParser(scope: Scope, parameters: ParametersHolder): ValueParser {
    return ValueParserImpl(scope.get<UnitConverter>())
}

private fun provideEventRepository(scope: Scope, parameters: ParametersHolder): EventRepository {
    val eventStore: EventStore = scope.get()
    val ioDispatcher: CoroutineDispatcher = scope.get(named("io"))
    return EventRepositoryImpl(eventStore, ioDispatcher)
}

private fun provideNoteStore(scope: Scope, parameters: ParametersHolder): NoteStore {
    val database: AppDatabase2 = scope.get()
    return NoteStoreImpl(database.noteQueries)
}

private fun provideExportService(scope: Scope, parameters: ParametersHolder): ExportService {
    // Export works on the raw DatabaseDriver rather than on AppDatabase2 and its generated query
    // groups.
    return ExportServiceImpl(scope.get<DatabaseDriver>())
}

private fun provideBackupService(scope: Scope, parameters: ParametersHolder): BackupService {
    // Backup needs the settings store as well as the driver, so settings are handled alongside the
    // database contents.
    return BackupServiceImpl(scope.get<SettingsStore>(), scope.get<DatabaseDriver>())
}

private fun provideLocationStore(scope: Scope, parameters: ParametersHolder): LocationStore {
    val database: AppDatabase2 = scope.get()
    return LocationStoreImpl(database.locationQueries)
}

private fun provideMeasurementService(scope: Scope, parameters: ParametersHolder): MeasurementService {
    val measurementStore: MeasurementStore = scope.get()
    val observationStore: ObservationStore = scope.get()
    val eventStore: EventStore = scope.get()
    val analyticsDao: AnalyticsDao = scope.get()
    val ioDispatcher: CoroutineDispatcher = scope.get(named("io"))
    return MeasurementServiceImpl(measurementStore, observationStore, eventStore, analyticsDao, ioDispatcher)
}

private fun providePhotoRepository(scope: Scope, parameters: ParametersHolder): PhotoRepository {
    val photoStore: PhotoStore = scope.get()
    val ioDispatcher: CoroutineDispatcher = scope.get(named("io"))
    return PhotoRepositoryImpl(photoStore, ioDispatcher)
}

private fun provideObservationStore(scope: Scope, parameters: ParametersHolder): ObservationStore {
    val database: AppDatabase2 = scope.get()
    // Observations span two query groups of the same database, one for the observation rows and
    // one for their values.
    return ObservationStoreImpl(database.observationQueries, database.observationValueQueries)
}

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
    // The visit sync service takes configStore before scaleStore. The trial sync service below
    // takes the same dependencies with those two swapped, so the argument lists cannot be copied
    // between them unchanged.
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

private fun provideObservationRepository(scope: Scope, parameters: ParametersHolder): ObservationRepository {
    val analyticsDao: AnalyticsDao = scope.get()
    val observationStore: ObservationStore = scope.get()
    val ioDispatcher: CoroutineDispatcher = scope.get(named("io"))
    return ObservationRepositoryImpl(analyticsDao, observationStore, ioDispatcher)
}

private fun provideMeasurementStore(scope: Scope, parameters: ParametersHolder): MeasurementStore {
    val database: AppDatabase2 = scope.get()
    return MeasurementStoreImpl(database.measurementQueries)
}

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
    // scaleStore comes before configStore here, the reverse of the visit sync service's order.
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
