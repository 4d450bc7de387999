/*
 * Holds an optional source name and version and converts them to and from a JSONObject. toJson
 * writes only non-empty values and fromJson reads absent keys as null, so a field that is null or
 * empty comes back null after a round trip.
 */
package app.analytics.model

import app.log.ConsoleLogger
import org.json.JSONException
import org.json.JSONObject

open class IngestionMetadata(
    private val sourceName: String?,
    private val sourceVersion: String?
) {
    fun copy(): IngestionMetadata = IngestionMetadata(sourceName, sourceVersion)

    /**
     * If a JSONException occurs, the error is logged and the object is returned holding only the
     * keys put before the failure.
     */
    fun toJson(): JSONObject {
        val root = JSONObject()
        try {
            sourceName.let {
                if (!it.isNullOrEmpty()) {
                    root.put("source_name", it)
                }
            }
            sourceVersion.let {
                if (!it.isNullOrEmpty()) {
                    root.put("source_version", it)
                }
            }
        } catch (e: JSONException) {
            ConsoleLogger.instance.error("JSON Serialization of ingestion metadata object failed")
        }
        return root
    }

    companion object IngestionMetadataParser {
        fun fromJson(jsonObject: JSONObject): IngestionMetadata {
            val sourceName = jsonObject.optString("source_name", null)
            val sourceVersion = jsonObject.optString("source_version", null)
            return IngestionMetadata(sourceName, sourceVersion)
        }
    }
}
