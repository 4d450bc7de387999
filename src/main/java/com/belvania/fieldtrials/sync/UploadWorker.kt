/*
 * A WorkManager job that uploads one local file to Firebase Storage. UploadWorkerRequests packs
 * both paths into the request's input data. doWork reads them back, streams the file to the child
 * reference named by remotePath on the IO dispatcher, and blocks until the upload task ends.
 */
package com.belvania.fieldtrials.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.firebase.storage.FirebaseStorage
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UploadWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        // If either path is missing from the input data, the job returns failure, which
        // WorkManager does not retry.
        val localPath = inputData.getString(KEY_LOCAL_PATH)
            ?: return Result.failure()
        val remotePath = inputData.getString(KEY_REMOTE_PATH)
            ?: return Result.failure()
        val client = FirebaseStorage.getInstance()
        val target = client.reference.child(remotePath)
        return withContext(Dispatchers.IO) {
            // A FileNotFoundException here propagates out of doWork, because the try starts only
            // below.
            val inputStream = FileInputStream(localPath)
            val completion = target.putStream(inputStream)
            val result = try {
                // Tasks.await blocks this IO thread until the upload finishes. Any exception it
                // throws becomes a failure result, and finally closes the stream on both paths.
                Tasks.await(completion)
                Result.success()
            } catch (exception: Exception) {
                Result.failure()
            } finally {
                inputStream.close()
            }
            result
        }
    }

    companion object UploadWorkerRequests {

        /**
         * doWork reads the input data with the same keys that buildInputData writes, so both sides
         * must use the same strings.
         */
        private const val KEY_LOCAL_PATH = "localPath"
        private const val KEY_REMOTE_PATH = "remotePath"

        fun buildUploadRequest(localPath: String, remotePath: String): OneTimeWorkRequest {
            return OneTimeWorkRequest
                .Builder(UploadWorker::class.java)
                .setInputData(buildInputData(localPath, remotePath))
                .build()
        }

        private fun buildInputData(localPath: String, remotePath: String): Data {
            return Data
                .Builder()
                .putString(KEY_LOCAL_PATH, localPath)
                .putString(KEY_REMOTE_PATH, remotePath)
                .build()
        }
    }
}
