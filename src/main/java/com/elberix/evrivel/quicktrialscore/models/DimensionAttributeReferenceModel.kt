/*
 * Refers to a dimension attribute by dimension code and attribute code.
 */
package com.elberix.evrivel.quicktrialscore.models

data class DimensionAttributeReferenceModel(
    val dimensionCode: String,
    val dimensionAttributeCode: String,
)
