/*
 * Wraps each OkHttp response body in a ListeningResponseBody so that a listener receives download
 * progress.
 */
package com.belvania.fieldtrials.mvvm.network.interceptors

import app.network.ListeningResponseBody

import okhttp3.Interceptor
import okhttp3.Response

class ResponseProgressInterceptor(private val progressListener: ListeningResponseBody.Listener?) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        if (progressListener == null) return chain.proceed(chain.request())

        val originalResponse = chain.proceed(chain.request())

        // Only the body is swapped; the status, headers and request are carried over from the
        // original response.
        return originalResponse.newBuilder()
                .body(ListeningResponseBody(originalResponse.body, progressListener))
                .build()
    }
}
