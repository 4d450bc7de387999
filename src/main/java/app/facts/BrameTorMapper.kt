/*
 * Converts one generated picture row into a BrameTorPictureModel, copying every field and mapping
 * the row's fileName to filename.
 */
package app.facts

import app.models.BrameTorPictureModel
import app.trial3.BrameTorPicture2

fun BrameTorPicture2.toBrameTor(): BrameTorPictureModel {
        return BrameTorPictureModel(
            id = this.id,
            description = this.description,
            filename = this.fileName,
            fileUrl = this.fileUrl,
            brameTorId = this.brameTorId,
        )
    }
