/*
 * Serializable request body pairing a device with its push token.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request

import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable

@Serializable
data class FCMTokenRequest(
    @Polymorphic val device: Device,
    val token: String
)
