/*
 * Choice with a numeric value, optional file fields, a deleted flag and a measurementTypeId link.
 */
package app.models


data class MeasurementChoiceModel(
    val id: Int,
    val name: String,
    val value: Double,
    val filename: String?,
    val fileUrl: String?,
    val isDeleted: Boolean,
    val measurementTypeId: Int
) : Model
