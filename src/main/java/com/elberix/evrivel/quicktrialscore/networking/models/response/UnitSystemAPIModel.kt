/*
 * Decodes a unit system from the API; both the id and name keys must be present and non-null.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UnitSystemAPIModel(
    @SerialName("id")
    val id: String,
    @SerialName("name")
    val name: String
)
