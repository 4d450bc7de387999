/*
 * Holds one JSON node of an expression tree: an operation, an optional constant with unit,
 * dimension attribute or observation reference, and child nodes of the same type.
 */
package networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AbstractSyntaxTreeAPIModel(
    @SerialName("operation") 				val operation :										String,
    @SerialName("const_value") 			val constValue :									Double?,
    @SerialName("const_unit") 			val constUnit :										String?,
    @SerialName("plot_dimension_attribute") 	val plotDimensionAttribute :	AbstractSyntaxTreeDimensionAttributeAPIModel?,
    @SerialName("observation_reference") 	val observationReference :					AbstractSyntaxTreeObservationReferenceAPIModel?,
    @SerialName("children") 					val children : 										List<AbstractSyntaxTreeAPIModel>
)
