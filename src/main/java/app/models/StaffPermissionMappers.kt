/*
 * Copies a sync-data site-visit permission into StaffPermissionModel, converting scheduledVisitId
 * to Int while null stays null.
 */
package app.models

import app.syncdata.SyncDataSiteVisitPermissionAPIModel

fun SyncDataSiteVisitPermissionAPIModel.toStaffPermission() = StaffPermissionModel(
    id = id,
    trialId = trialId,
    scheduledVisitId = scheduledVisitId?.toInt(),
    siteId = siteId,
)
