/*
 * Carries a partner's id and name under the JSON keys "id" and "name".
 */
package app.syncdata

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncDataResponsePartnerAPIModel(
    @SerialName("id") val id: String,
    @SerialName("name") val name: String
)
