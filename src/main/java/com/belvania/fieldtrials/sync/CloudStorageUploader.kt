package com.belvania.fieldtrials.sync

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.elberix.evrivel.quicktrialscore.sync.database.FileUploader
import app.functional.StringPairSuspendFunction

/**
 * Wraps the WorkManager upload job as a suspending call that returns only once the job has
 * finished. The database upload (app.functional.DatabaseUploader) calls it as a StringPairSuspendFunction.
 */
class CloudStorageUploader(private val context: Context) : FileUploader, StringPairSuspendFunction {
    override suspend fun invoke(localPath: String, remotePath: String) = upload(localPath, remotePath)

    override suspend fun upload(localPath: String, remotePath: String) {
        val workManager = WorkManager.getInstance(context)
        val uploadRequest = UploadWorker.buildUploadRequest(localPath, remotePath)
        val workInfo = workManager.awaitWorkCompletion(uploadRequest)
        // Failed or cancelled work is turned into an exception, so the caller sees the upload as
        // not done.
        if (workInfo.state != WorkInfo.State.SUCCEEDED) {
            throw Exception("job was not succeeded. last state: ${workInfo.state.name}")
        }
    }
}
