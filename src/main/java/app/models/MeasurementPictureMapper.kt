/*
 * Maps a sync-data picture response to BrameTorPictureModel, converting id and brameTorId with
 * toInt() and renaming fileName and fileURL.
 */
package app.models

import app.syncdata.SyncDataBrameTorPictureAPIModel

fun SyncDataBrameTorPictureAPIModel.toModel(): BrameTorPictureModel =
    BrameTorPictureModel(
        id = id.toInt(),
        description = description,
        filename = fileName,
        fileUrl = fileURL,
        brameTorId = brameTorId.toInt()
    )
