/*
 * Maps the JSON field "ios" onto the shared nullable version property.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if the "ios" key is absent, since version has no default.
 */
@Serializable
data class MinimumRequiredIOSAppVersionResponse(
    @SerialName("ios")
    override val version: Int?
): MinimumRequiredAppVersionResponse(version = version)
