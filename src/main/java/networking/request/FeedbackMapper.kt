package networking.request

import Pg.n_2
import Pg.o_2
import app.models.FeedbackModel

/**
 * Maps userEmail onto email, which goes out under the user_email key.
 */
fun FeedbackModel.toFeedbackApiModel(): FeedbackAPIModel {
    return FeedbackAPIModel(
        id = id,
        message = message,
        email = userEmail,
        timestamp = o_2.b(createdTimestamp, n_2.Companion.b())
    )
}
