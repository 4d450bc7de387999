package sync.trial

import app.models.TrialDocumentModel

/**
 * Straight field copy.
 */
fun SyncTrialDocumentAPIModel.toDocument() = TrialDocumentModel(
    id = id,
    mimeType = mimeType,
    filename = fileName,
    userFilename = userFileName,
    trialId = trialId
)
