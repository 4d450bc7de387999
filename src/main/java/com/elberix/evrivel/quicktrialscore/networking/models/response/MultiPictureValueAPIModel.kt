/*
 * Holds one picture entry from an API response, decoded by kotlinx.serialization, with the keys
 * "modified" and "created" mapped onto Instant timestamps.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Under default settings, input may omit comment and modifiedAt because they default to null, but
 * id, url, name and createdAt must be present.
 */
@Serializable
data class MultiPictureValueAPIModel(
    val id: String,
    val url: String?,
    val name: String?,
    val comment: String? = null,
    @SerialName("modified")
    val modifiedAt: Instant? = null,
    @SerialName("created")
    val createdAt: Instant?,
)
