/*
 * Executes an OkHttp Request and returns its Response, with an optional download progress listener
 * and a flag for compressing the request.
 */
package com.belvania.fieldtrials.sync.infrastructure

import app.network.ListeningResponseBody

import okhttp3.Request
import okhttp3.Response

interface RequestHandlerInterface {
    fun executeRequest(
        request: Request,
        downloadProgressListener: ListeningResponseBody.Listener?,
        compressRequest: Boolean,
    ): Response
}
