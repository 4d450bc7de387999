package app.di

import app.core.Environment2
import app.download.DirectoryNameProvider
import app.download.DownloadableFileRepository
import app.download.ManifestSource
import app.download.TrialDocumentUrlGenerator
import app.facts.PreferenceStore
import app.functional.DatabasePathProvider
import app.functional.StringPairSuspendFunction
import app.inappmessaging.storage.ConfigWriter
import app.media.Settings
import app.sync7.SelectiveSyncRunner
import app.trial3.AppDatabase2
import com.belvania.fieldtrials.FieldTrialsApplication
import com.elberix.evrivel.quicktrialscore.sync.database.FileUploader
import com.elberix.evrivel.quicktrialscore.utils.Server
import kotlinx.coroutines.Dispatchers
import org.koin.core.qualifier.named
import org.koin.dsl.binds
import org.koin.dsl.module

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
            TrialDocumentUrlGenerator(FieldTrialsApplication.getBaseUrl()) { get<Settings>().lastTenantSlug.orEmpty() },
            get(),
            Dispatchers.IO
        )
    }

    // The support database upload: the same WorkManager uploader as the Gen-A upload, and the
    // remote path under the tenant active when it is built.
    single<StringPairSuspendFunction> { get<FileUploader>() as StringPairSuspendFunction }
    factory { DatabasePathProvider(Environment2.valueOf(get<Server>().name), get(named("tenant")), get()) }

    // The selective sync of the background worker and of the legacy database migration, run by
    // the sync screen's SyncController.
    single { SelectiveSyncRunner(get(), get(), get()) } binds arrayOf(syncing.SyncRepository::class, app.sync.SyncRepository::class)
}
