/*
 * Holds one dimension meta entry from a trial sync response, where the JSON key is_date fills
 * isDate.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncTrialDimensionMetaAPIModel(
    val id: Int,
    val name: String,
    val slug: String,
    @SerialName("is_date")
    val isDate: Boolean
)
