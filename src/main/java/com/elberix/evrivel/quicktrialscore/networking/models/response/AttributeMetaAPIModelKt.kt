/*
 * Converts the network attribute model into the app's AttributeMetaModel, turning numeric ids into
 * strings and dropping choiceListId.
 */
@file:JvmName("AttributeMetaAPIModelKt")

package com.elberix.evrivel.quicktrialscore.networking.models.response

import com.elberix.evrivel.quicktrialscore.models.AttributeMetaModel

fun AttributeMetaAPIModel.toAttributeMetaModel() = AttributeMetaModel(
    id.toString(),
    name,
    code,
    type,
    internalOrder,
    dimensionMetaId.toString()
)
