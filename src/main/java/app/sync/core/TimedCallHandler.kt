package app.sync.core

import app.messages.android.Logger
import app.network.ListeningResponseBody
import app.sync.contract.RequestExecutor
import app.sync.error.NetworkException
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
        listener: ListeningResponseBody.Listener,
        enableGzip: Boolean
    ): Response {
        // A new client is built on every execute; only the duration passed to d uses
        // timeoutSeconds, and the other three are 0 seconds.
        val builder: OkHttpClient.Builder = OkHttpClient.Builder()
            .b { chain ->
                val response = chain.a(chain.j())
                val body = ListeningResponseBody(response.h(), listener)
                response.F0()
                    .b(body)
                    .c()
            }
            .d(timeoutSeconds, TimeUnit.SECONDS)
            .f(0, TimeUnit.SECONDS)
            .T(0, TimeUnit.SECONDS)
            .W(0, TimeUnit.SECONDS)
        if (enableGzip) {
            builder.a(GzipRequestInterceptor())
        }
        val client: OkHttpClient = builder.c()
        val call: Call = client.a(request)
        // onBefore runs outside the try, so if it throws, the call is never executed and onAfter
        // is not called.
        onBefore(call)
        return try {
            call.b()
        } catch (ex: IOException) {
            Logger.error("RequestHandler", "network error while contacting server", ex)
            throw NetworkException()
        } finally {
            onAfter(call)
        }
    }

    companion object
}
