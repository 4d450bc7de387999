/*
 * Holds a minimum app version record decoded from JSON, with a display name and an integer number
 * for each platform.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All five fields are non-nullable, so decoding fails if the payload sends null for any of them.
 */
@Serializable
data class MinimumMobileAppVersion(
    val id: Int,
    @SerialName("android_name") val androidName: String,
    @SerialName("android_number") val androidNumber: Int,
    @SerialName("ios_name") val iosName: String,
    @SerialName("ios_number") val iosNumber: Int,
)
