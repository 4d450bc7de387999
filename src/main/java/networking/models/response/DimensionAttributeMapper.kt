/*
 * Copies both codes of an API dimension attribute reference into a
 * DimensionAttributeReferenceModel.
 */
package networking.models.response

import app.models.DimensionAttributeReferenceModel

fun AbstractSyntaxTreeDimensionAttributeAPIModel.toDomainModel() : DimensionAttributeReferenceModel {
    return DimensionAttributeReferenceModel(
			dimensionCode = this.dimensionCode,
			dimensionAttributeCode = this.dimensionAttributeCode
    )
}
