/*
 * Maps an attribute-metadata API response into the app's AttributeMetaModel, copying every field
 * unchanged except the type label string.
 */
package app.models

import networking.models.response.AttributeMetaAPIModel

fun AttributeMetaAPIModel.toAttributeMetaModel(): AttributeMetaModel =
    AttributeMetaModel(
        id = id,
        name = name,
        code = code,
        // Unknown labels fall back to STRING
        type = AttributeType.fromLabel(type) ?: AttributeType.STRING,
        internalOrder = internalOrder,
        dimensionMetaId = dimensionMetaId,
        choiceListId = choiceListId,
    )
