/*
 * Decodes an optional area, which stays null when the key is absent.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.Serializable

@Serializable
data class GeometryValuePropertiesAPIModel(
    val area: Double? = null
)
