/*
 * Pairs the app version with a polymorphically serialized Device, so an AndroidDevice keeps its
 * own fields.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request

import kotlinx.serialization.Polymorphic
import kotlinx.serialization.SerialName

@kotlinx.serialization.Serializable
data class BaseRequest(

    @SerialName("app_version")
    val appVersion: String,

    @Polymorphic
    val device: Device

)
