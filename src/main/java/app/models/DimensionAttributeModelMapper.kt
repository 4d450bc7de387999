/*
 * Converts a networking-layer DimensionAttributeValue into the app's DimensionAttributeValueModel.
 * The subclass is chosen from the response's runtime type, and its id and value are carried over
 * unchanged.
 */
package app.models

import app.models.DimensionAttributeValueModel.DimensionAttributeChoiceValueModel
import app.models.DimensionAttributeValueModel.DimensionAttributeDateValueModel
import app.models.DimensionAttributeValueModel.DimensionAttributeDecimalValueModel
import app.models.DimensionAttributeValueModel.DimensionAttributeLocationValueModel
import app.models.DimensionAttributeValueModel.DimensionAttributeStringValueModel
import app.models.DimensionAttributeValueModel.DimensionAttributeTimestampValueModel
import networking.models.response.DimensionAttributeValue

/**
 * The when has no else branch, so every DimensionAttributeValue subtype needs a branch here. The
 * response's id becomes attributeMetaId, NumericValueModel maps to the decimal model, and no
 * branch produces the integer model.
 */
fun DimensionAttributeValue.toDimensionAttributeValueModel() =
    when (this) {
        is DimensionAttributeValue.ChoiceValueModel -> DimensionAttributeChoiceValueModel(id, value)
        is DimensionAttributeValue.DateValueModel -> DimensionAttributeDateValueModel(id, value)
        is DimensionAttributeValue.LocationValueModel -> DimensionAttributeLocationValueModel(id, value)
        is DimensionAttributeValue.NumericValueModel -> DimensionAttributeDecimalValueModel(id, value)
        is DimensionAttributeValue.StringValueModel -> DimensionAttributeStringValueModel(id, value)
        is DimensionAttributeValue.TimestampValueModel -> DimensionAttributeTimestampValueModel(id, value)
    }
