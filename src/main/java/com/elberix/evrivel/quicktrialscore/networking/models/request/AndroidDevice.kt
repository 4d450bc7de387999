/*
 * Describes an Android device as a Device subtype whose three overridden properties serialize
 * under snake_case keys such as device_identifier.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request

import kotlinx.serialization.SerialName

@kotlinx.serialization.Serializable
data class AndroidDevice(

    @SerialName("device_type")
    override val deviceType: String,

    @SerialName("device_identifier")
    override val identifier: String,

    @SerialName("android_version")
    override val version: String

) : Device()
