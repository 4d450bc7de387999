/*
 * Converts a decoded sync picture into the app picture model.
 */
package sync.trial

import app.models.BrameTorPictureModel

/**
 * A null description becomes an empty string.
 */
fun SyncTrialBrameTorPictureAPIModel.toBrameTorPicture(): BrameTorPictureModel =
    BrameTorPictureModel(
        id = id,
        description = description.orEmpty(),
        filename = fileName,
        fileUrl = fileURL,
        brameTorId = brameTorId
    )
