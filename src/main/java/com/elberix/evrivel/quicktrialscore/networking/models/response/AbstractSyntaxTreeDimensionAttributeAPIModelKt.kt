/*
 * Converts a decoded dimension-attribute reference into DimensionAttributeReferenceModel; JvmName
 * fixes the Java class that holds this top-level function.
 */
@file:JvmName("AbstractSyntaxTreeDimensionAttributeAPIModelKt")

package com.elberix.evrivel.quicktrialscore.networking.models.response

import com.elberix.evrivel.quicktrialscore.models.DimensionAttributeReferenceModel

fun AbstractSyntaxTreeDimensionAttributeAPIModel.toDimensionAttributeReferenceModel(): DimensionAttributeReferenceModel {
	// Arguments are positional, so they must follow the constructor's parameter order.
	return DimensionAttributeReferenceModel(
		this.dimensionCode,
		this.dimensionAttributeCode
	)
}
