package sync.trial

import app.models.StaffPermissionModel

fun SyncTrialSiteVisitPermissionAPIModel.toDomainVisitPermission(
    trialId: Int
): StaffPermissionModel {
    // A non-numeric scheduled_visit throws NumberFormatException; null gives a null visitId.
    return StaffPermissionModel(
        entityId = id,
        trialId = trialId,
        visitId = scheduledVisitId?.toInt(),
        siteId = siteId
    )
}
