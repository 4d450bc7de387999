/*
 * Copies a stored StaffPermission2 row into a StaffPermissionModel, field for field.
 */
package app.facts

import app.models.StaffPermissionModel
import app.trial3.StaffPermission2

fun StaffPermission2.toChoice() = StaffPermissionModel(
    id = id,
    trialId = trialId,
    scheduledVisitId = scheduledVisitId,
    siteId = siteId
)
