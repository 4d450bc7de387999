package sync.trial

import app.models.TrialDocumentModel

/**
 * Straight field copy; only the trial key changes name, trialId to trialID.
 */
fun SyncTrialDocumentAPIModel.toDocument() = TrialDocumentModel(
    id = id,
    mimeType = mimeType,
    fileName = fileName,
    userFileName = userFileName,
    trialID = trialId
)
