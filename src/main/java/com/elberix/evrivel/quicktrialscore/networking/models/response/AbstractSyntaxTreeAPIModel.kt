/*
 * Models one node of an expression tree decoded from JSON, holding an operation name, optional
 * operands and child nodes of the same type.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Under default decoder settings, fields without defaults (the nullable ones included) must appear
 * in the JSON, so an absent value arrives as null and an empty children list as [].
 */
@Serializable
data class AbstractSyntaxTreeAPIModel(
    val operation: String,
    @SerialName("const_value") val constValue: Double?,
    @SerialName("const_unit") val constUnit: String?,
    @SerialName("plot_dimension_attribute") val plotDimensionAttribute: AbstractSyntaxTreeDimensionAttributeAPIModel?,
    @SerialName("observation_reference") val observationReference: AbstractSyntaxTreeObservationReferenceAPIModel?,
    val children: List<AbstractSyntaxTreeAPIModel>
)
