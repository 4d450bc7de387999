/*
 * Holds one trial entry decoded by kotlinx.serialization from a JSON index response, mapping the
 * snake_case keys onto Kotlin property names and nesting its sites as SiteIndexData items.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so under default Json settings every key must be present, nullable
 * ones accepting an explicit null, and scheduled_planting_date must be an ISO date string.
 */
@Serializable
data class TrialIndexData(
    @SerialName("id")
    val id: Int,
    @SerialName("name")
    val name: String,
    @SerialName("name_slug")
    val slug: String,
    @SerialName("scheduled_planting_date")
    val scheduledPlantingDate: LocalDate?,
    @SerialName("trial_type_name")
    val type: String?,
    @SerialName("field_selection")
    val fieldSelection: String?,
    @SerialName("crop_name")
    val cropName: String,
    @SerialName("sites_data")
    val sites: List<SiteIndexData>,
    @SerialName("description")
    val description: String?,
    @SerialName("version")
    val version: String,
    @SerialName("state")
    val state: String,
    @SerialName("deleted")
    val isDeleted: Boolean,
    @SerialName("template")
    val isTemplate: Boolean
)
