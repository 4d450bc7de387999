/*
 * Converts an expression tree node from the API into a DerivedTraitModel, recursing through its
 * children so the whole subtree is mapped.
 */
package networking.models.response

import app.models.DerivedTraitModel

/**
 *  Converts an AbstractSyntaxTreeAPIModel response item into an internal DerivedTraitModel object.
 */
fun AbstractSyntaxTreeAPIModel.toDomainModel(): DerivedTraitModel {
    val operation 							= this.operation
		// The constant becomes a string, e.g. 2.5 gives "2.5"; null stays null.
		val constValue 							= this.constValue?.toString()
		val constUnit 							= this.constUnit
    val plotDimensionAttribute 	= this.plotDimensionAttribute?.toDomainModel()
    val observationReference 		= this.observationReference?.toDomainModel()
    val children								= this.children.map { it.toDomainModel() }

		return DerivedTraitModel (
			operation,
			constValue, constUnit,
			plotDimensionAttribute,
			observationReference,
			children
    )
}
