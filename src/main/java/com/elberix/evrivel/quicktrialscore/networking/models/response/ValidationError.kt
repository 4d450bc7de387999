/*
 * Decodes a validation error body; every field defaults to empty, so omitted keys still decode and
 * throwSpecificException returns normally when none are present.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only emptiness matters downstream, so the JsonElement contents under each key are kept raw.
 */
@Serializable
data class ValidationError(

    @SerialName("app_version")
    val version: List<String> = emptyList(),

    val tenant: List<String> = emptyList(),

    val facts: Map<String, JsonElement> = emptyMap(),

    @SerialName("fact_logs")
    val factLogs: Map<String, JsonElement> = emptyMap(),

    val extras: Map<String, JsonElement> = emptyMap(),

    @SerialName("extra_logs")
    val extraLogs: Map<String, JsonElement> = emptyMap(),

    @SerialName("plots")
    val dimensions: Map<String, JsonElement> = emptyMap()

)
