/*
 * Decodes one dimension's metadata from sync data JSON.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All four keys are required because no property has a default value.
 */
@Serializable
data class SyncDataDimensionMetaAPIModel (
    @SerialName("id")
    val id: String,
    @SerialName("name")
    val name: String,
    @SerialName("slug")
    val slug: String,
    @SerialName("is_date")
    val isDate: Boolean
)
