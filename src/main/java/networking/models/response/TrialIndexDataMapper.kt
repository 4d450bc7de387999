package networking.models.response

import app.models.TrialIndexModel

/**
 * isSelectedForSync is always false; slug, fieldSelection, state and both flags are dropped.
 */
fun TrialIndexDataAPIModel.toModel(): TrialIndexModel = TrialIndexModel(
    id = id,
    name = name,
    cropName = cropName,
    cropId = cropId,
    description = description,
    type = type,
    scheduledPlantingDate = scheduledPlantingDate,
    version = version,
    isSelectedForSync = false,
    sites = sites.map { it.toSiteIndex() }
)
