/*
 * Deserializes Action JSON polymorphically by reading the object's content before any subclass
 * decoding starts.
 */
package networking.models.response

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Picks the concrete action serializer from the JSON "type" field.
internal object ActionSerializer:
    JsonContentPolymorphicSerializer<Action>(Action::class) {
    /**
     * Maps the four known type strings to their subclass serializers; the element must be a JSON
     * object, or the jsonObject access throws.
     */
    override fun selectDeserializer(element: JsonElement) =
        when (val type = element.jsonObject["type"]?.jsonPrimitive?.content) {
            "calculate_canopy_standard" -> StandardCanopyTraitActionAPIModel.serializer()
            "calculate_canopy_ai" -> AICanopyTraitActionAPIModel.serializer()
            "set_value" -> SetValueTraitActionAPIModel.serializer()
            "play_sound" -> PlaySoundTraitActionAPIModel.serializer()
            // A missing type and an unrecognised type both raise SerializationException, so one
            // bad action fails the whole decode instead of being skipped.
            null -> throw SerializationException("Missing 'type' field")
            else -> throw SerializationException("Unknown type: $type")
        }
}
