/*
 * Declares a Retrofit PUT of a raw body to a per-call absolute URL with caller-supplied headers,
 * reporting only completion or error.
 */
package com.belvania.fieldtrials.mvvm.network

import io.reactivex.rxjava3.core.Completable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.PUT
import retrofit2.http.Url

interface CloudStorageApiService {

    @PUT
    fun uploadFile(
        @Url url: String,
        @HeaderMap headers: Map<String, String>,
        @Body body: RequestBody
    ): Completable
}
