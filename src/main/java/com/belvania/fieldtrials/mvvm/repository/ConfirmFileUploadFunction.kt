/*
 * Turns the server's reply to an upload confirmation into a Completable for one trial and file,
 * both fixed at construction. It first logs that the confirmation arrived. If the server saved the
 * file, it marks the local record as uploaded and completes. If not, it fails with an error.
 * Because it is an RxJava Function returning a CompletableSource, it can be chained after the
 * request that produces the response.
 */
package com.belvania.fieldtrials.mvvm.repository

import com.elberix.evrivel.quicktrialscore.networking.models.response.ConfirmFileUploadResponse
import com.belvania.fieldtrials.analytics.AnalyticEvents
import com.belvania.fieldtrials.backend.db.models.UploadableFile

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableSource

import io.reactivex.rxjava3.functions.Function

import java.sql.SQLException

/**
 * A function that applies the upload confirmation result from the Server
 * and marks the file as uploaded in our db
 */
class ConfirmFileUploadFunction(
    private val repository: SyncRepository,
    private val trialId: String,
    private val file: UploadableFile
) : Function<ConfirmFileUploadResponse, CompletableSource> {

    override fun apply(t: ConfirmFileUploadResponse): CompletableSource {
        // Nothing runs when apply is called, only when the returned Completable is subscribed, and
        // each subscription repeats the logging and marking.
        return Completable.create { emitter ->
            repository.analytics.logEvent(
                AnalyticEvents.TaskEvent(
                    "v2_sync_got_file_upload_confirmation",
                    mutableMapOf(
                        "trial_id" to trialId,
                        "file" to file.file?.name
                    )
                )
            )
            if (t.isSaved) {
                // Only SQLException is caught here; any other exception thrown by markUploaded
                // escapes the lambda, and Completable.create delivers it downstream as an error.
                try {
                    file.markUploaded()
                    // This event is logged only when markUploaded returned without throwing.
                    repository.analytics.logEvent(
                        AnalyticEvents.TaskEvent(
                            "v2_sync_got_mark_file_uploaded",
                            mutableMapOf(
                                "trial_id" to trialId,
                                "file" to file.file?.name
                            )
                        )
                    )
                } catch (e: SQLException) {
                    // A failure to mark the file is only logged; the upload still completes.
                    repository.analytics.logEvent(
                        AnalyticEvents.TaskEvent(
                            "v2_sync_mark_file_uploaded_error",
                            mutableMapOf(
                                "trial_id" to trialId,
                                "file" to file.file?.name,
                                "reason" to e
                            )
                        )
                    )
                }
                emitter.onComplete()
            } else {
                // The local record stays unmarked; the message carries the trial id and file name,
                // which shows as null when the file is absent.
                emitter.onError(Throwable("Failed to save file in cloud. TrialId: $trialId. File: ${file.file?.name}"))
            }
        }
    }

}
