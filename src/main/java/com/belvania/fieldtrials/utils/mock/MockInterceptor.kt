/*
 * Swaps the body of sync responses for bundled JSON while still sending every request to the
 * network. The real response comes from chain.proceed; when the URL ends in a sync path, its code,
 * protocol, message and body are replaced with a 200 JSON reply, and other responses pass through
 * unchanged.
 */
package com.belvania.fieldtrials.utils.mock

import android.content.Context
import androidx.annotation.RawRes
import androidx.annotation.WorkerThread
import com.belvania.fieldtrials.R
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.IOException

class MockInterceptor(
  private val context: Context
) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val uri = chain.request().url.toString()
        val responseString =
            when {
                // The v1 check must come first, since a URL ending in /v1/sync/ also ends in
                // /sync/ and would otherwise get the v2 file.
                uri.endsWith("/v1/sync/") -> {
                    loadJsonFromAssets(R.raw.v1_trial_sync_mock_response)
                }
                uri.endsWith("/sync/") -> {
                    loadJsonFromAssets(R.raw.v2_trial_sync_mock_response)
                }
                else -> null
            }

        val response = chain.proceed(chain.request())

        return response.newBuilder().apply {
            responseString?.let { responseString ->
                message("OK")
                // Closes the unused network body before replacing it.
                response.body?.close()
                body(ResponseBody.create("application/json".toMediaTypeOrNull(), responseString.toByteArray(Charsets.UTF_8)))
                code(200)
                protocol(Protocol.HTTP_2)
                addHeader("content-type", "application/json")
            }
        }.build()
    }

    @WorkerThread
    private fun loadJsonFromAssets(
        @RawRes assetId: Int
    ): String {
        return context.resources.openRawResource(assetId)
            .bufferedReader()
            .use { it.readText() }
    }
}
