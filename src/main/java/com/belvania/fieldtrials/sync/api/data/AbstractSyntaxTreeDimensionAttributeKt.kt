/*
 * Copies both codes of a parsed dimension attribute, unchanged, into a
 * DimensionAttributeReferenceModel.
 */
package com.belvania.fieldtrials.sync.api.data

import app.models.DimensionAttributeReferenceModel

fun AbstractSyntaxTreeDimensionAttribute.toDimensionAttributeReferenceModel(): DimensionAttributeReferenceModel {
  return DimensionAttributeReferenceModel(
      dimensionCode = this.dimensionCode,
      dimensionAttributeCode = this.dimensionAttributeCode
  )
}
