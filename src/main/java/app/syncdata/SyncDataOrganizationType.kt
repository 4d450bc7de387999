/*
 * Holds an organization type decoded by kotlinx.serialization, where each Boolean property is read
 * from a differently named snake_case JSON key through SerialName.
 */
package app.syncdata

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncDataOrganizationTypeAPIModel (
    val id: String,
    @SerialName("public")
    val isPublic: Boolean,
    @SerialName("use_for_breeders")
    val shouldUseForBreeders: Boolean,
    @SerialName("use_for_producers")
    val shouldUseForProducers: Boolean,
    @SerialName("use_for_customers")
    val shouldUseForCustomers: Boolean,
)
