/*
 * Maps a ChangeReasonModel to its API form, copying fields and turning brameTorId and trialId into
 * strings with toString().
 */
package networking.request

import app.models.ChangeReasonModel

fun ChangeReasonModel.toApiModel(): ChangeReasonLogAPIModel {
    return ChangeReasonLogAPIModel(
        id = id,
        factLogId = factLogId,
        factId = factId,
        brameTorId = brameTorId.toString(),
        trialId = trialId.toString(),
        reason = reason,
    )
}
