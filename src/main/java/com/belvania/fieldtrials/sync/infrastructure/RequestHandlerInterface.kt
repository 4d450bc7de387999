package com.belvania.fieldtrials.sync.infrastructure

import com.belvania.fieldtrials.utils.http.ProgressResponseBody

import okhttp3.Request
import okhttp3.Response

interface RequestHandlerInterface {
    /**
     * Runs an OkHttp request; a non-null listener receives download progress, compressRequest
     * controls body compression.
     */
    fun executeRequest(
        request: Request,
        downloadProgressListener: ProgressResponseBody.DownloadProgressListener?,
        compressRequest: Boolean,
    ): Response
}
