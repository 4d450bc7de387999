package com.belvania.fieldtrials.mvvm.network

import di.a_2
import di.j_2
import di.p_2
import di.y_2
import okhttp3.RequestBody
import okhttp3.ResponseBody
import se.b_2

interface CloudStorageApiService {

    /**
     * The caller supplies the complete URL and headers for each upload.
     */
    @p_2
    fun uploadFile(
        @y_2 url: String,
        @j_2 headers: Map<String, String>,
        @a_2 body: RequestBody
    ): b_2<ResponseBody>
}
