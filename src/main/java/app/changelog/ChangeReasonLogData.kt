/*
 * Reason text plus trial and brameTor ids, attached to logged facts.
 */
package app.changelog

data class ChangeReasonLogData(
    val reason: String,
    val trialId: Int,
    val brameTorId: Int
)
