/*
 * A serializable singleton that serves as the type-safe route key for the feedback screen.
 */
package app.sendfeedback.nav

import kotlinx.serialization.Serializable

@Serializable
data object SendFeedbackScreenRoute
