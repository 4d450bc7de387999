/*
 * Serializable public tenant record, where the JSON key firebase_id maps to firebaseId and the
 * other keys match the property names.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TenantPublicData(
    val id: String,
    @SerialName("firebase_id")
    val firebaseId: String,
    val name: String,
    val slug: String
)
