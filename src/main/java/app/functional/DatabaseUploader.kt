/*
 * Uploads a map of local files to remote paths in parallel on the IO dispatcher and then asks the
 * server to confirm the whole batch once. An empty map only logs an event and returns. Any failed
 * upload or a negative confirmation ends in an exception, so callers see success only when every
 * file was sent and confirmed.
 */
package app.functional

import analytics.tracking.AnalyticEvent
import analytics.tracking.Logger
import com.elberix.evrivel.quicktrialscore.sync.database.DatabasePathProvider
import com.elberix.evrivel.quicktrialscore.sync.exceptions.ConfirmationException
import com.elberix.evrivel.quicktrialscore.sync.exceptions.UploadFailedException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

class DatabaseUploader(
    private val uploader: StringPairSuspendFunction,
    private val confirmationHandler: DatabaseUploadConfirmer,
    private val pathProvider: DatabasePathProvider,
    private val logger: Logger,
) : MapSuspendFunction {
    /**
     * Keys are local files, and each value is the name passed to the path provider to build that
     * file's remote path.
     */
    override suspend fun invoke(files: Map<String, String>) {
        if (files.isEmpty()) {
            logger.log(AnalyticEvent.uploadDatabaseNoFile())
        } else {
            // Maps each local file to its remote path
            val relativePath = LinkedHashMap<String, String>()
            for (entry in files.entries) {
                // LinkedHashMap keeps the input order, so the later error event lists the files as
                // they were given.
                relativePath[entry.key] = pathProvider.getPath(entry.value)
            }
            withContext(Dispatchers.IO) {
                // Upload all files in parallel, then confirm the upload once
                relativePath.entries.map {
                    // One child coroutine per file; a failure is logged with its file pair and
                    // wrapped in UploadFailedException, and awaitAll then throws it, which cancels
                    // the other uploads in this scope.
                    async {
                        try {
                            uploader(it.key, it.value)
                        } catch (e: CancellationException) {
                            // Cancellation passes through unwrapped so that sibling uploads are
                            // cancelled rather than reported as failed.
                            throw e
                        } catch (thr: Throwable) {
                            logger.log(
                                AnalyticEvent.uploadDatabaseFileError(
                                    file = it.toPair(),
                                    reason = thr.message ?: "unknown"
                                )
                            )
                            throw UploadFailedException(thr)
                        }
                    }
                }.awaitAll()
                // This is reached only after every upload has finished, and it is awaited at once,
                // so confirmation runs strictly after the uploads.
                val confirmed = async {
                    confirmationHandler.confirmUpload()
                }.await()
                if (!confirmed) {
                    logger.log(AnalyticEvent.confirmDatabaseUploadFailed(relativePath))
                    throw ConfirmationException()
                }
            }
        }
    }
}
