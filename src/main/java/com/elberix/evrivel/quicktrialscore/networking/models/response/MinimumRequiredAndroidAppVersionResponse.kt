/*
 * Maps the JSON field "android" onto the shared nullable version property.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if the "android" key is absent, since version has no default.
 */
@Serializable
data class MinimumRequiredAndroidAppVersionResponse(
    @SerialName("android")
    override val version: Int?
): MinimumRequiredAppVersionResponse(version = version)
