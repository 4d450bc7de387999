/*
 * Converts a parsed tree into a DerivedTraitModel depth first. Each child is mapped with this same
 * function, and the nested references are converted only when they are present.
 */
package com.belvania.fieldtrials.sync.api.data

import app.models.DerivedTraitModel

fun SyncAbstractSyntaxTree.toDerivedTraitModel(): DerivedTraitModel {
  return DerivedTraitModel(
      operation = this.operation,
      constValue = this.constValue,
      constUnit = this.constUnit,
      plotDimensionAttribute = this.plotDimensionAttribute?.toDimensionAttributeReferenceModel(),
      observationReference = this.observationReference?.toObservationReferenceModel(),
      children = this.children.map { it.toDerivedTraitModel() }
  )
}
