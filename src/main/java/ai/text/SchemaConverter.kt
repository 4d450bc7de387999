/*
 * Converts a SchemaType tree into the AI library's Schema. It recurses through object properties,
 * so an Obj that holds another Obj produces nested obj schemas.
 */
package ai.text

import com.google.firebase.ai.type.Schema
import requests.SchemaType

fun toSchema(schemaType: SchemaType): Schema = when (schemaType) {
    is SchemaType.Number -> Schema.numDouble(minimum = schemaType.minimum, maximum = schemaType.maximum)
    SchemaType.Str -> Schema.str()
    SchemaType.Bool -> Schema.boolean()
    is SchemaType.Obj -> {
        val propertiesMap = mutableMapOf<String, Schema>()
        schemaType.properties.forEach { entry ->
            propertiesMap[entry.key] = toSchema(entry.value)
        }
        val obj = Schema.obj(propertiesMap)
        obj
    }
}
