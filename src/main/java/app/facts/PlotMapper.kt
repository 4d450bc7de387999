/*
 * Copies the five columns of a Feedback2 row positionally into FeedbackModel.
 */
package app.facts

import app.models.FeedbackModel
import app.trial3.Feedback2

fun Feedback2.toPlot() = FeedbackModel(
    id,
    message,
    userEmail,
    createdTimestamp,
    state,
)
