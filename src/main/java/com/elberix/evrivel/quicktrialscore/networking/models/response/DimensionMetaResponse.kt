/*
 * Serializable dimension metadata, where slug may be null and isDate is read from the serial name
 * is_date.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DimensionMetaResponse(
    val id: Int,
    val name: String,
    val slug: String?,
    @SerialName("is_date") val isDate: Boolean
)
