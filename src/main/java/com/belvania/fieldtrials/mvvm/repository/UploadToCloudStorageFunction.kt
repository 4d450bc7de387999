package com.belvania.fieldtrials.mvvm.repository

import com.elberix.evrivel.quicktrialscore.networking.models.response.UploadURLResponse
import com.belvania.fieldtrials.analytics.AnalyticEvents
import com.belvania.fieldtrials.backend.db.models.UploadableFile

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableSource
import io.reactivex.rxjava3.functions.Function

/**
 * A function that uploads a file to cloud storage using the upload URL and headers from the response.
 */
class UploadToCloudStorageFunction(
    private val file: UploadableFile,
    private val repository: SyncRepository
) : Function<UploadURLResponse, CompletableSource> {
    /**
     * Only url and headers come from the response; the file was fixed at construction.
     */
    override fun apply(it: UploadURLResponse): CompletableSource {
        val localFile = file.file
        return if (localFile != null) {
            repository.uploadToCloudStorage(localFile, it.url, it.headers)
        } else {
            // File is missing: no error is raised, only an event is logged
            repository.analytics.logEvent(
                AnalyticEvents.TaskEvent(
                    "v2_sync_file_not_fount",
                    mutableMapOf("file" to file.fileName)
                )
            )
            // Completing keeps a missing local file from failing the surrounding Rx chain.
            Completable.complete()
        }
    }
}
