package app.sync.contract

import app.network.ListeningResponseBody
import com.belvania.fieldtrials.sync.exceptions.NetworkException
import okhttp3.Request
import okhttp3.Response

/**
 * Runs one HTTP request synchronously. A non-null listener hears the download progress of the
 * response body; enableGzip compresses the request body.
 */
interface RequestExecutor {
    @Throws(NetworkException::class)
    fun execute(
        request: Request,
        listener: ListeningResponseBody.Listener?,
        enableGzip: Boolean
    ): Response
}
