/*
 * Turns a local and remote path pair into an UploadWorker job, suspends until enqueueAndAwait
 * returns its final WorkInfo, and throws when that state is anything other than SUCCEEDED, so
 * callers see a failed or cancelled upload as an exception.
 */
package com.belvania.fieldtrials.sync

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.functional.StringPairSuspendFunction
import work.enqueueAndAwait

class UploadJobRunner(private val context: Context) : StringPairSuspendFunction {

    override suspend fun invoke(localPath: String, remotePath: String) {
        val workManager = WorkManager.getInstance(context)
        val request = UploadWorker.buildUploadRequest(localPath, remotePath)
        val info = workManager.enqueueAndAwait(request)
        if (info.state != WorkInfo.State.SUCCEEDED) {
            throw Exception("job was not succeeded. last state: ${info.state.name}")
        }
    }
}
