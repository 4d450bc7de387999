package storage.check

/**
 * App update state for the update dialog: [isAvailable] true offers an update with [daysRemaining]
 * days left before it is required; false means the update is required now.
 */
data class RetentionStatus(
    val isAvailable: Boolean,
    val daysRemaining: Int
)
