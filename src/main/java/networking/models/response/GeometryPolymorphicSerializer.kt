/*
 * Decodes a JSON object into the matching GeometryAPIModel subclass by first reading its type
 * field.
 */
package networking.models.response

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object GeometryPolymorphicSerializer :
    JsonContentPolymorphicSerializer<GeometryAPIModel>(GeometryAPIModel::class) {

    /**
     * For example, {"type":"Polygon",...} selects the polygon serializer. Any other type value
     * throws SerializationException naming it, or naming null when type is absent. An element that
     * is not an object makes jsonObject throw.
     */
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<GeometryAPIModel> = when (element.jsonObject["type"]?.jsonPrimitive?.content) {
        "Point" -> GeometryAPIModel.PointGeometryValueAPIModel.serializer()
        "Polygon" -> GeometryAPIModel.PolygonGeometryValueAPIModel.serializer()
        else -> throw SerializationException("Unknown type: ${element.jsonObject["type"]?.jsonPrimitive?.content}")
    }
}
