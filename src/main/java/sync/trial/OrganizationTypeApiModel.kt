/*
 * Holds one organization type decoded from sync JSON, with its creator, modifier and audience
 * flags.
 */
package sync.trial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The id is a String here, and every field has no default or null, so each is required.
 */
@Serializable
data class SyncTrialOrganizationTypeAPIModel(
    val id: String,
    @SerialName("created_by_user_name") val createdByUser: String,
    @SerialName("modified_by_user_name") val modifiedByUser: String,
    @SerialName("public")val isPublic: Boolean,
    @SerialName("use_for_breeders") val shouldUseForBreeders: Boolean,
    @SerialName("use_for_producers") val shouldUseForProducers: Boolean,
    @SerialName("use_for_customers") val shouldUseForCustomers: Boolean
)
