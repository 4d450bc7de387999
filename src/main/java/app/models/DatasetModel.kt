/*
 * Holds a dataset's display settings, image resolution and flags, linked to its trial by trialId.
 */
package app.models


data class DatasetModel(
    val id: Int,
    val name: String,
    val code: String,
    val imageResolutionHeight: Int,
    val imageResolutionWidth: Int,
    val order: Int,
    val shouldSkipDimensionSelection: Boolean,
    val shouldForceSiteSelection: Boolean,
    val canAddFact: Boolean,
    val trialId: Int,
): Model
