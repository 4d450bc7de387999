package com.belvania.fieldtrials.sync.services

import com.elberix.evrivel.quicktrialscore.networking.models.response.UploadURLResponse

import okhttp3.Request

fun UploadURLResponse.addHeadersTo(requestBuilder: Request.Builder): Boolean {
    for (header in headers) {
        @Suppress("MagicNumber")
        val headerStorage = header.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Headers added before a rejected one stay on the builder; an empty list returns true.
        if (headerStorage.size != 2) {
            return false
        }
        val headerName = headerStorage[0].trim { it <= ' ' }
        val headerValue = headerStorage[1].trim { it <= ' ' }
        requestBuilder.addHeader(headerName, headerValue)
    }
    return true
}
