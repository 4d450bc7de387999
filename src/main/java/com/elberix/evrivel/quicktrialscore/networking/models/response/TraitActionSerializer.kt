/*
 * Decodes TraitActionAPIModel by reading the type field of the JSON object and picking the
 * matching subclass serializer. That serializer then decodes the same element.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object TraitActionSerializer : JsonContentPolymorphicSerializer<TraitActionAPIModel>(TraitActionAPIModel::class) {
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<TraitActionAPIModel> {
        // A missing type key gives null and falls to the else branch, so the message reads
        // "Unknown type: null". An element that is not an object makes jsonObject throw before any
        // branch is reached.
        return when (element.jsonObject["type"]?.jsonPrimitive?.content) {
            TraitActionAPIModel.TYPE_PLAY_SOUND -> PlaySoundTraitActionAPIModel.serializer()
            TraitActionAPIModel.TYPE_SET_VALUE -> SetValueTraitActionAPIModel.serializer()
            else -> throw SerializationException("Unknown type: ${element.jsonObject["type"]?.jsonPrimitive?.content}")
        }
    }
}
