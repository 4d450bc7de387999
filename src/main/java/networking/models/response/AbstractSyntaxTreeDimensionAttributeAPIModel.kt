/*
 * Holds the dimension code and dimension attribute code that an expression tree node refers to by
 * JSON name.
 */
package networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AbstractSyntaxTreeDimensionAttributeAPIModel(	
	@SerialName("dimension_code") 					val dimensionCode :										String,
  @SerialName("dimension_attribute_code") val dimensionAttributeCode :			String
)
