/*
 * Holds a tenant's public data decoded from JSON: string id, Firebase id, name and slug.
 */
package networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TenantPublicData(
    @SerialName("id")
    val id: String,
    @SerialName("firebase_id")
    val firebaseId: String,
    @SerialName("name")
    val name: String,
    @SerialName("slug")
    val slug: String,
)
