/*
 * Copies a stored TrialDocument2 row into a TrialDocumentModel, mapping fileName to filename and
 * userFileName to userFilename.
 */
package app.facts

import app.models.TrialDocumentModel
import app.trial3.TrialDocument2

fun TrialDocument2.toTreatment(): TrialDocumentModel {
    return TrialDocumentModel(

        id = id,
        filename = fileName,
        mimeType = mimeType,
        trialId = trialId,
        userFilename = userFileName,

        )

}
