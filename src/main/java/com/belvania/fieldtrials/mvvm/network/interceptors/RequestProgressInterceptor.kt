package com.belvania.fieldtrials.mvvm.network.interceptors

import com.belvania.fieldtrials.utils.http.ProgressRequestBody

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

import okio.Buffer

class RequestProgressInterceptor(private val progressListener: ProgressRequestBody.UploadProgressListener?) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        if (progressListener == null) return chain.proceed(chain.request())

        val request = chain.request()
        if (request.body == null) return chain.proceed(request)
        val buffer = Buffer()
        // The whole body is read into a byte array, unchanged. If the body is null or writing it
        // fails, the original request goes ahead unchanged.
        val bytes = try {
            request.body?.writeTo(buffer)
            buffer.readByteArray()
        } catch (e: Throwable) {
            null
        } ?: return chain.proceed(chain.request())

        // Keeps the original method and content type, so only the body is swapped for one that
        // reports progress.
        val newReq = request.newBuilder()
                .method(request.method, ProgressRequestBody(request.body?.contentType(), bytes, progressListener))
                .build()

        return chain.proceed(newReq)
    }
}
