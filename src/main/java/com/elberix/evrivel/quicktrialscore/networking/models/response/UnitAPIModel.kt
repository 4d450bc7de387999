/*
 * Holds one unit decoded from an API response by kotlinx.serialization, with each property mapped
 * to its snake_case JSON key.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so every key must be present; unit_system_id may be null but, under
 * default settings, not absent.
 */
@Serializable
data class UnitAPIModel(
    @SerialName("id")
    val id: Int,
    @SerialName("name")
    val name: String,
    @SerialName("description")
    val description: String,
    @SerialName("unit_system_id")
    val unitSystemId: String?,
    @SerialName("unit_category")
    val unitCategory: String,
    @SerialName("conversion_factor")
    val conversionFactor: Double,
    @SerialName("conversion_offset")
    val conversionOffset: Double,
    @SerialName("deleted")
    val isDeleted: Boolean
)
