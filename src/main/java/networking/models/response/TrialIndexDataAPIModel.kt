/*
 * Gives the wire shape of a trial index entry. The SerialName annotations map the snake_case keys
 * onto the property names. Nested sites are decoded through SiteIndexDataAPIModel.
 */
package networking.models.response

import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This class-level SerialName sets the descriptor's serial name only, and the property keys still
 * come from the per-field annotations.
 */
@Serializable
@SerialName("com.elberix.evrivel.quicktrialscore.networking.models.response.TrialIndexDataAPIModel")
data class TrialIndexDataAPIModel(
    val id: Int,
    val name: String,
    @SerialName("name_slug")
    val slug: String,
    @SerialName("scheduled_planting_date")
    val scheduledPlantingDate: LocalDate?,
    @SerialName("trial_type_name")
    val type: String?,
    @SerialName("field_selection")
    val fieldSelection: String?,
    @SerialName("crop_id")
    val cropId: String,
    @SerialName("crop_name")
    val cropName: String,
    @SerialName("sites_data")
    val sites: List<SiteIndexDataAPIModel>,
    val description: String?,
    val version: String,
    val state: String,
    @SerialName("deleted")
    val isDeleted: Boolean,
    @SerialName("template")
    val isTemplate: Boolean,
)
