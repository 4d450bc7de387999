/*
 * Serializable request body carrying a device description, the app version and a list of sync
 * tokens.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request

import kotlinx.serialization.Polymorphic
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The device is serialized polymorphically, so its concrete Device subclass decides which fields
 * appear; the whole token list goes under the single key sync_back_token.
 */
@Serializable
data class HasChangedTrialsRequest(
    @Polymorphic
    val device: Device,
    @SerialName("app_version")
    val appVersion: String,
    @SerialName("sync_back_token")
    val tokens: List<SyncToken>
)
