/*
 * Runs the wrapped uploader's upload-and-verify in one coroutine while a sibling coroutine calls
 * the cancellation check once a second and cancels the upload when it returns true. The poller is
 * cancelled when the upload ends. Any throwable is logged and rethrown.
 */
package com.belvania.fieldtrials.sync

import com.elberix.evrivel.quicktrialscore.sync.database.DatabaseUploader
import com.belvania.fieldtrials.utils.LogUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A wrapper for DatabaseUploader.
 *
 * Launches a cancellation checker next to the upload and cancels the internal uploadJob
 * once the checker reports a cancellation.
 */
class V1DatabaseUploader(
    private val uploader: DatabaseUploader,
    private val cancellationChecker: () -> Boolean,
) {
    suspend fun uploadAndVerify(databases: Map<String, String>) {
        return coroutineScope {
            try {
                val uploadJob = async {
                    uploader.uploadAndVerify(databases)
                }
                val job: Job = launch {
                    while (isActive && cancellationChecker.invoke().not()) {
                        delay(1000)
                    }
                    if (isActive) {
                        uploadJob.cancel()
                    }
                }
                try {
                    // If the poller cancelled the upload, this throws a cancellation exception,
                    // which is logged and rethrown below.
                    uploadJob.await()
                } finally {
                    // Without this, coroutineScope would keep waiting on the polling loop whenever
                    // the check never returns true.
                    job.cancel()
                }
            } catch (error: Throwable) {
                // Rethrow
                LogUtils.e("v1_database_upload", "error during upload and verify", error)
                throw error
            }
        }
    }
}
