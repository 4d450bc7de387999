/*
 * Maps an API document record into a TrialDocumentModel. It converts id and trialId with toInt()
 * and copies the file names and MIME type.
 */
package app.models

import app.syncdata.SyncDataDocumentAPIModel

fun SyncDataDocumentAPIModel.toTrialDocumentModel(): TrialDocumentModel =
        TrialDocumentModel(
                id = this.id.toInt(),
                mimeType = this.mimeType,
                filename = this.fileName,
                userFilename = this.userFileName,
                trialId = this.trialId.toInt()
        )
