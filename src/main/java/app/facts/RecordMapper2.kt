/*
 * Copies each column of a ChangeReasonLog2 row into the ChangeReasonModel field of the same name,
 * for RecordRepository2's reads.
 */
package app.facts

import app.models.ChangeReasonModel
import app.trial3.ChangeReasonLog2

fun ChangeReasonLog2.mapRecord(): ChangeReasonModel = ChangeReasonModel(
    id = this.id,
    reason = this.reason,
    state = this.state,
    trialId = this.trialId,
    brameTorId = this.brameTorId,
    factId = this.factId,
    factLogId = this.factLogId
)
