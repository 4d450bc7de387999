/*
 * Converts the app's feedback model into its network form.
 */
package networking.request

import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import app.models.FeedbackModel

fun FeedbackModel.toFeedbackApiModel(): FeedbackAPIModel {
    // Local time comes from the device's current default zone, so one timestamp can differ across
    // devices.
    return FeedbackAPIModel(
        id = id,
        message = message,
        email = userEmail,
        timestamp = createdTimestamp.toLocalDateTime(TimeZone.currentSystemDefault())
    )
}
