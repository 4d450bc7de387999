/*
 * Holds one decoded site visit permission that links a numeric id to a site and a scheduled visit.
 */
package sync.trial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * scheduledVisitId arrives as a string and the permission mapper turns it into an Int.
 */
@Serializable
data class SyncTrialSiteVisitPermissionAPIModel(
    @SerialName("id")
    val id: Int,

    @SerialName("site")
    val siteId: String?,

    @SerialName("scheduled_visit")
    val scheduledVisitId: String?
)
