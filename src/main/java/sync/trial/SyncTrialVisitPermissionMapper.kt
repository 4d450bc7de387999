/*
 * Converts a decoded visit permission into StaffPermissionModel, tagged with the given trial id.
 */
package sync.trial

import app.models.StaffPermissionModel

fun SyncTrialSiteVisitPermissionAPIModel.toDomainVisitPermission(
    trialId: Int
): StaffPermissionModel {
    // toInt keeps a null scheduledVisitId null, but non-numeric text throws NumberFormatException.
    return StaffPermissionModel(
        id = id,
        trialId = trialId,
        scheduledVisitId = scheduledVisitId?.toInt(),
        siteId = siteId
    )
}
