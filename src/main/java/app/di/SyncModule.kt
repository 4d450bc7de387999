package app.di

import app.download.DirectoryNameProvider
import app.download.DownloadableFileRepository
import app.download.ManifestSource
import app.download.TrialDocumentUrlGenerator
import app.facts.PreferenceStore
import com.elberix.evrivel.quicktrialscore.sync.database.DatabasePathProvider
import com.elberix.evrivel.quicktrialscore.utils.UUIDProvider
import app.functional.StringPairSuspendFunction
import app.filter.codec.TextTransformer
import app.functional.DatabaseUploadWorkflow
import app.functional.ThreeArgSuspendFunction
import app.invalidation.FactInvalidator
import app.download.ExternalFileSystem
import app.download2.FileDownloader
import app.download2.FileUploadApi
import app.download2.FileUploadManager
import app.sync8.EventSyncer
import app.sync8.ItemRemover
import app.sync8.RecordRemover
import app.invalidation.PostProcessor
import app.sync.core.FileSyncer
import app.sync.core.SkipDeviceIdFilter
import app.sync7.SyncController
import app.sync7.SyncManager
import com.belvania.fieldtrials.mvvm.firebase.ValueProviderInterface
import org.koin.android.ext.koin.androidContext
import app.inappmessaging.storage.ConfigWriter
import app.media.Settings
import app.sync7.SelectiveSyncRunner
import app.callback.FileInfoCollectorByIndex
import app.callback.IndexedCallback
import app.database.AggregationEvaluator
import app.database.DerivedTraitEvaluator
import app.database3.DatabaseAnalyzer
import app.download.MimeTypeResolver
import app.facts.TraitStore
import app.inappmessaging.storage.MetricsDao
import app.media.FileManager
import app.sync10.BatchExecutor
import app.sync10.DataSyncer
import app.sync5.DimensionMapCacheFactory
import app.sync9.BatchResolver
import app.sync9.SyncDataCollector
import app.sync9.SyncRequestHeaderFactory
import app.trial3.AppDatabase2
import com.belvania.fieldtrials.FieldTrialsApplication
import com.elberix.evrivel.quicktrialscore.sync.database.FileUploader
import com.elberix.evrivel.quicktrialscore.utils.Server
import kotlinx.coroutines.Dispatchers
import org.koin.core.qualifier.named
import org.koin.dsl.binds
import org.koin.dsl.module
import org.koin.androidx.viewmodel.dsl.viewModel
import app.sync2.SyncScreenViewModel

/**
 * What the sync screens, the background sync and the file download look up beside the screens'
 * definitions: the app-state row, the list of files to download, the database upload.
 * Part of AppModules.getAppModule().
 */
internal val syncModule = module {
    // The app-state row (minimum version, picture capture and "files need download" flags).
    single<ConfigWriter> { PreferenceStore(get<AppDatabase2>().appStateQueries) }

    // The files FileSyncer downloads: trial documents from the server, measurement pictures.
    single { DirectoryNameProvider() }
    single<ManifestSource> {
        DownloadableFileRepository(
            get(), get(), get(), get(), get(),
            TrialDocumentUrlGenerator({ FieldTrialsApplication.getBaseUrl() }) { get<Settings>().lastTenantSlug.orEmpty() },
            get(),
            Dispatchers.IO
        )
    }

    // The support database upload: the same WorkManager uploader as the Gen-A upload, and the
    // remote path under the tenant active when it is built.
    single<StringPairSuspendFunction> { get<FileUploader>() as StringPairSuspendFunction }
    factory { DatabasePathProvider(get<Server>(), get(named("tenant")), UUIDProvider()) }

    // The selective sync of the background worker and of the legacy database migration, run by
    // the sync screen's SyncController.
    single { SelectiveSyncRunner(get(), get(), get()) } binds arrayOf(syncing.SyncRepository::class, app.sync.SyncRepository::class)

    // The selective (v2) sync of the sync screen: the tenant and trial requests, the file
    // uploads, the database upload and, once trials synced, the fact invalidation and the file
    // download.
    single<SyncController> {
        SyncManager(get(), get(), get(), get(), get(), get(), get(), { get<FileSyncer>().startMarking() }, get(), get(), Dispatchers.IO)
    }
    // The selective sync screen's progress (app/sync2 SyncProgressFragment).
    viewModel { SyncScreenViewModel(get(), get()) }
    single<PostProcessor> { FactInvalidator(get()) }
    // The fact invalidation's check of every fact against its dataset's metas and plots.
    single<app.dataset.Provider> { app.dataset.DatasetSyncer(get(), get(), get(), get(), Dispatchers.IO) }
    // Its trial steps: the requests built from the stores, the answers saved into them (with the
    // trait actions and, through the core's derived-trait manager, the derived traits' tables),
    // and the files each trial has to upload.
    single<BatchResolver> {
        SyncDataCollector(
            get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
            DimensionMapCacheFactory(get(), get()), SyncRequestHeaderFactory(get(), get()), Dispatchers.IO
        )
    }
    single<MetricsDao> { TraitStore(get<AppDatabase2>().traitActionQueries) }
    single<AggregationEvaluator> {
        DerivedTraitEvaluator(get(), get<AppDatabase2>().derivedTraitUnitQueries, get<AppDatabase2>().derivedTraitOperationQueries)
    }
    single<BatchExecutor> {
        DataSyncer(
            get<AppDatabase2>(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
            get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
            get(), get(), get(), get(), get(), get<FileManager>(), DatabaseAnalyzer(get()), get(), Dispatchers.IO
        )
    }
    single<IndexedCallback> { FileInfoCollectorByIndex(get(), get(), get(), MimeTypeResolver(), Dispatchers.IO) }
    // The sync's mark step: the feedback, and a trial's rows in every store, marked for sync.
    single<ItemRemover> { RecordRemover(get<AppDatabase2>(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), Dispatchers.IO) }
    // The sync's file uploads: each file goes to the target the server hands out and is then
    // marked uploaded in the fact or extra store.
    single<FileUploadApi> {
        FileUploadManager(
            get(), get(), EventSyncer(get(), get(), Dispatchers.IO), get(),
            FileDownloader(get(), ExternalFileSystem(androidContext(), Dispatchers.IO), Dispatchers.IO), Dispatchers.IO
        )
    }
    // The database upload for support: only devices the remote config does not list upload.
    single<ThreeArgSuspendFunction> {
        DatabaseUploadWorkflow(get(), SkipDeviceIdFilter(get()), app.sync.core.DatabasePathProvider(androidContext()), get())
    }
    // The remote config values under the name the Gen-B classes use.
    single<TextTransformer> {
        val values = get<ValueProviderInterface>()
        object : TextTransformer {
            override fun checksum(input: String) = values.getLong(input)
            override fun normalize(input: String) = values.getString(input)
        }
    }
}
