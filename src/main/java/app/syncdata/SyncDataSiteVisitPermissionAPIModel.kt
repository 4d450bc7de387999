/*
 * Carries one site visit permission from sync JSON, tied to a trial by integer id.
 */
package app.syncdata

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Site and scheduled visit may be JSON null; trial may not.
 */
@Serializable
data class SyncDataSiteVisitPermissionAPIModel(
    @SerialName("id") val id: Int,
    @SerialName("trial") val trialId: Int,
    @SerialName("site") val siteId: String?,
    @SerialName("scheduled_visit") val scheduledVisitId: String?
)
