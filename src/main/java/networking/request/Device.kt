/*
 * Sealed serializable base for device types; each concrete subtype must supply an identifier.
 */
package networking.request

import kotlinx.serialization.Serializable

@Serializable
sealed class Device {
    abstract val identifier: String
}
