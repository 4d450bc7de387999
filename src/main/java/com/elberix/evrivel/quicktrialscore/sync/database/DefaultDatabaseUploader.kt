/*
 * Uploads a set of databases at the same time, then asks a confirmation handler to verify the
 * batch. Each map value is turned into a path by the path provider before upload. A failed upload
 * is logged and rethrown as UploadFailedException, and a false confirmation is logged and raised
 * as ConfirmationException.
 */
package com.elberix.evrivel.quicktrialscore.sync.database

import com.elberix.evrivel.quicktrialscore.analytics.AnalyticEvent
import com.elberix.evrivel.quicktrialscore.analytics.AnalyticService
import com.elberix.evrivel.quicktrialscore.sync.exceptions.ConfirmationException
import com.elberix.evrivel.quicktrialscore.sync.exceptions.UploadFailedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

class DefaultDatabaseUploader(
    private val uploader: FileUploader,
    private val confirmationHandler: DatabaseUploadConfirmationHandler,
    private val pathProvider: DatabasePathProvider,
    private val analytic: AnalyticService,
) : DatabaseUploader {
    @Throws(UploadFailedException::class, ConfirmationException::class, CancellationException::class)
    override suspend fun uploadAndVerify(databases: Map<String, String>) {
        // An empty map is logged as an error and returns without uploading or confirming.
        if (databases.isEmpty()) {
            analytic.log(AnalyticEvent.getDatabaseUploadEmptyFileError())
            return
        }

        // Keys are kept, so each key becomes the first upload argument and the provider's path the
        // second.
        val files = databases.mapValues { pathProvider.getPath(it.value) }
        withContext(Dispatchers.Default) {
            // Upload all files in parallel, then ask for confirmation once every upload has finished
            files.map { entry ->
                async {
                    try {
                        uploader.upload(entry.key, entry.value)
                    } catch (error: Throwable) {
                        analytic.log(AnalyticEvent.getUploadFileError(entry.toPair(), error.message ?: "unknown"))
                        // A failed child fails this scope, so the sibling uploads are cancelled
                        // and awaitAll rethrows the wrapped error.
                        throw UploadFailedException(error)
                    }
                }
            }.awaitAll()

            // This is reached only after every upload succeeded, and it is awaited at once, so
            // confirmation runs sequentially.
            val result = async { confirmationHandler.confirm() }.await()

            if (!result) {
                analytic.log(AnalyticEvent.getDatabaseUploadConfirmationFailed(files))
                throw ConfirmationException()
            }
        }
    }
}
