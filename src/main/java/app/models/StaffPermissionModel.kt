package app.models


/**
 * scheduledVisitId and siteId may be null; id and trialId are always set.
 */
data class StaffPermissionModel(
    val id: Int,
    val trialId: Int,
    val scheduledVisitId: Int?,
    /**
     * Optional. Can be null.
     */
    val siteId: String?,
) : Model
