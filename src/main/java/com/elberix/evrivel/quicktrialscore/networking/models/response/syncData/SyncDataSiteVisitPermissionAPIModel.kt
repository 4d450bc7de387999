/*
 * Holds one synced permission record that ties a trial to a site and scheduled visit, decoded from
 * JSON by kotlinx.serialization.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Site and scheduled visit ids are nullable strings and may arrive as JSON null, while the id and
 * trial fields must be integers.
 */
@Serializable
data class SyncDataSiteVisitPermissionAPIModel(
    var id : Int,
    @SerialName("trial")
    var trialId : Int,
    @SerialName("site")
    var siteId : String?,
    @SerialName("scheduled_visit")
    var scheduledVisitId : String?
)
