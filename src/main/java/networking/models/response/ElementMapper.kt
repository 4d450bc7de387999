package networking.models.response

import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads the dimensions of a fact or extra, which the server sends as flat "dim_<order>" keys of the
 * record's own JSON object. Keys without the prefix are skipped; the suffix must be an integer, or
 * toInt throws. A JSON null gives an entry without a dimension id.
 */
object ElementMapper {
    private const val PATTERN = "dim_"

    fun parseDimensions(jsonObject: JsonObject): List<FactDimensionEntryAPIModel> =
        jsonObject.filterKeys { it.startsWith(PATTERN) }
            .map { entry ->
                FactDimensionEntryAPIModel(
                    entry.key.substringAfter(PATTERN).toInt(),
                    if (entry.value is JsonNull) null else entry.value.jsonPrimitive.content
                )
            }

    fun readDimensions(jsonObject: JsonObject): List<FactDimensionEntryAPIModel> = parseDimensions(jsonObject)

    fun toDimensions(jsonObject: JsonObject): List<FactDimensionEntryAPIModel> = parseDimensions(jsonObject)

    fun parsePartners(jsonObject: JsonObject): List<FactDimensionEntryAPIModel> = parseDimensions(jsonObject)
}
