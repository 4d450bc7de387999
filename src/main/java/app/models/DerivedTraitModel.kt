/*
 * One node of a derived trait expression tree: an operation, optional operands and child nodes.
 */
package app.models

data class DerivedTraitModel(
  val operation: String,
  val constValue: String?,
  val constUnit: String?,
  val plotDimensionAttribute: DimensionAttributeReferenceModel?,
  val observationReference: ObservationReferenceModel?,
  val children: List<DerivedTraitModel>
)
