package app.sync.core

import app.messages.android.Logger
import app.network.ListeningResponseBody
import app.sync.contract.RequestExecutor
import com.belvania.fieldtrials.sync.exceptions.NetworkException
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Executes an HTTP [Request] with a freshly built [OkHttpClient] and
 * synchronously returns the [Response]. Response bodies are wrapped in a
 * [ListeningResponseBody] bound to the given listener.
 *
 * [onBefore] receives the call before it is executed and [onAfter] after it
 * has finished, whether it succeeded or not.
 */
class TimedCallHandler(
    private val timeoutSeconds: Long,
    private val onBefore: (Call) -> Unit,
    private val onAfter: (Call) -> Unit
) : RequestExecutor {

    @Throws(NetworkException::class)
    override fun execute(
        request: Request,
        listener: ListeningResponseBody.Listener?,
        enableGzip: Boolean
    ): Response {
        // A new client is built on every execute; only the call timeout uses
        // timeoutSeconds, and the other three are 0 seconds.
        val builder: OkHttpClient.Builder = OkHttpClient.Builder()
            .addNetworkInterceptor { chain ->
                val response = chain.proceed(chain.request())
                val body = ListeningResponseBody(response.body, listener)
                response.newBuilder()
                    .body(body)
                    .build()
            }
            .callTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .connectTimeout(0, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .writeTimeout(0, TimeUnit.SECONDS)
        if (enableGzip) {
            builder.addInterceptor(GzipRequestInterceptor())
        }
        val client: OkHttpClient = builder.build()
        val call: Call = client.newCall(request)
        // onBefore runs outside the try, so if it throws, the call is never executed and onAfter
        // is not called.
        onBefore(call)
        return try {
            call.execute()
        } catch (ex: IOException) {
            Logger.error("RequestHandler", "network error while contacting server", ex)
            throw NetworkException()
        } finally {
            onAfter(call)
        }
    }

    companion object
}
