/*
 * Treatment data that also acts as a FieldDescriptor and gives its id as idValue.
 */
package app.models

import app.dataset.dimension.FieldDescriptor

data class TreatmentModel(
    val id: String,
    override val name: String,
    val order: Int,
    val isControl: Boolean,
    val isDisabled: Boolean,
    val factors: List<Dataset2>,
    val trialId: Int
) : Model, FieldDescriptor {

    override val idValue: String get() = id

    /**
     * Returns the name property itself.
     */
    fun getTrialName(): String = name
}
