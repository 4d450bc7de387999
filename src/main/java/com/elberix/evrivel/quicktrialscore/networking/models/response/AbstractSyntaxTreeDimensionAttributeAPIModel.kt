/*
 * Holds one dimension code and one attribute code, decoded from the JSON keys dimension_code and
 * dimension_attribute_code.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AbstractSyntaxTreeDimensionAttributeAPIModel(
	@SerialName("dimension_code")
	val dimensionCode: String,
	@SerialName("dimension_attribute_code")
	val dimensionAttributeCode: String
)
