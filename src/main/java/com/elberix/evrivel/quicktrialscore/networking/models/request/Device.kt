/*
 * Sealed base whose subtypes each supply a device type, identifier and version for both request
 * bodies.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request

import kotlinx.serialization.Serializable

@Serializable
sealed class Device {
    abstract val deviceType: String
    abstract val identifier: String
    abstract val version: String
}
