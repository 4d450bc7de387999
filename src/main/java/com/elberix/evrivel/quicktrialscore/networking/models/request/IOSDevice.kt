/*
 * Serializable iOS variant of Device that fills the three properties it overrides from snake_case
 * keys.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The OS version is written under ios_version, a key specific to this subclass.
 */
@Serializable
data class IOSDevice(
    @SerialName("device_type")
    override val deviceType: String,
    @SerialName("device_identifier")
    override val identifier: String,
    @SerialName("ios_version")
    override val version: String
) : Device()
