package app.sync

import app.models.TrialModel

/**
 * A trial stored on the device, with the names of its stage and crop.
 */
data class SyncedTrial(
    val trial: TrialModel,
    val stageName: String?,
    val cropName: String?
)
