package com.belvania.fieldtrials.sync

import com.belvania.fieldtrials.sync.exceptions.NetworkException
import com.belvania.fieldtrials.sync.infrastructure.RequestHandlerInterface
import com.belvania.fieldtrials.utils.LogUtils
import app.network.ListeningResponseBody
import app.sync.core.GzipRequestInterceptor
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * An implementation of [RequestHandlerInterface] that allows intercepting the network calls via [before] and [after]
 * callbacks that are called with the [Call] object representing the request. [before] is called right before the
 * call is executed, [after] once the execution has finished, also when it failed.
 *
 * [timeout] is the maximum time for the entire call, in seconds.
 */
class RequestHandler(
    private val timeout: Long,
    private val before: (call: Call) -> Unit,
    private val after: (call: Call) -> Unit
) : RequestHandlerInterface {

    override fun executeRequest(
        request: Request,
        downloadProgressListener: ListeningResponseBody.Listener?,
        compressRequest: Boolean
    ): Response {
        // A new client is built for every request, so each call gets its own timeout and
        // interceptors.
        val okHttpClient = OkHttpClient.Builder().apply {
            // As a network interceptor, this wraps the body received from the wire. Progress is
            // reported as the caller reads the body. The listener may be null.
            addNetworkInterceptor { chain ->
                val response = chain.proceed(chain.request())
                return@addNetworkInterceptor response.newBuilder()
                    .body(ListeningResponseBody(response.body, downloadProgressListener))
                    .build()
            }
            callTimeout(timeout, TimeUnit.SECONDS)
            // Zero disables OkHttp's per-phase timeouts. Only callTimeout bounds the request,
            // covering the full round trip including large downloads.
            connectTimeout(0, TimeUnit.SECONDS)
            readTimeout(0, TimeUnit.SECONDS)
            writeTimeout(0, TimeUnit.SECONDS)

            if (compressRequest) {
                // Added as an application interceptor, and only when compressRequest is set.
                addInterceptor(GzipRequestInterceptor())
            }
        }.build()
        val call = okHttpClient.newCall(request)
        // before sees the call ahead of execution. after runs in finally, so it fires on success,
        // on IOException, and on any other throw.
        before(call)
        return try {
            call.execute()
        } catch (e: IOException) {
            LogUtils.e(TAG, "network error while contacting server", e)
            // Every IOException, including a callTimeout expiry, becomes a NetworkException. The
            // cause is logged but not attached, and non-IO exceptions pass through unchanged.
            throw NetworkException()
        } finally {
            after(call)
        }
    }

    companion object {
        const val TAG = "RequestHandler"
    }
}
