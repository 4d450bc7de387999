/*
 * Chooses which concrete GeometryAPIModel serializer decodes a JSON object by reading its "type"
 * field, so one declared type can be filled with either a point or a polygon model.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object GeometrySerializer : JsonContentPolymorphicSerializer<GeometryAPIModel>(GeometryAPIModel::class) {
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<GeometryAPIModel> {
        // A missing "type" key yields null and falls to the else branch, giving the message
        // "Unknown type: null"; e.g. "Point" selects PointGeometryValueAPIModel.
        return when (element.jsonObject["type"]?.jsonPrimitive?.content) {
            "Point" -> GeometryAPIModel.PointGeometryValueAPIModel.serializer()
            "Polygon" -> GeometryAPIModel.PolygonGeometryValueAPIModel.serializer()
            else -> throw SerializationException("Unknown type: ${element.jsonObject["type"]?.jsonPrimitive?.content}")
        }
    }
}
