/*
 * Decodes one visit permission entry from sync JSON, tying a numeric id to site and scheduled
 * visit string ids.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Either reference may arrive as JSON null.
 */
@Serializable
data class SyncTrialSiteVisitPermissionAPIModel(
    val id: Int,
    @SerialName("site") val siteId: String?,
    @SerialName("scheduled_visit") val scheduledVisitId: String?
)
