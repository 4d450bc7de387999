package app.models

import kotlinx.datetime.Instant

/**
 * A record with its own id and the time it was last written.
 */
interface Identifiable {
    val id: String
    val timestamp: Instant
}
