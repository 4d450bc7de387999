/*
 * Holds one trial's summary as an immutable value; trial type name, description and planting date
 * may be null.
 */
package trial.model

import java.util.Date

data class TrialIndexDataModel(
    val id: String,
    val name: String,
    val cropId: String,
    val cropName: String,
    val trialTypeName: String?,
    val description: String?,
    val scheduledPlantingDate: Date?,
    val version: String,
    val syncEnabled: Boolean
)
