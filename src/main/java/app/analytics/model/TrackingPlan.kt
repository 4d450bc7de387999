/*
 * Holds four optional tracking plan strings and converts them to and from a JSONObject under the
 * keys branch, source, version and versionId. toJson leaves out null or empty fields and fromJson
 * passes null for absent keys. For example, a plan with version "" is written without a version
 * key and parses back with version null.
 */
package app.analytics.model

import app.log.ConsoleLogger
import org.json.JSONException
import org.json.JSONObject

open class TrackingPlan(
    private val branch: String?,
    private val source: String?,
    private val version: String?,
    private val versionId: String?
) {
    fun copy(): TrackingPlan = TrackingPlan(branch, source, version, versionId)

    fun toJson(): JSONObject {
        val root = JSONObject()
        try {
            branch.let {
                if (!it.isNullOrEmpty()) {
                    root.put("branch", it)
                }
            }
            source.let {
                if (!it.isNullOrEmpty()) {
                    root.put("source", it)
                }
            }
            version.let {
                if (!it.isNullOrEmpty()) {
                    root.put("version", it)
                }
            }
            versionId.let {
                if (!it.isNullOrEmpty()) {
                    root.put("versionId", it)
                }
            }
        } catch (e: JSONException) {
            // The error is logged rather than rethrown, so the caller gets a partial object
            // holding only the keys put before the exception.
            ConsoleLogger.instance.error("JSON Serialization of tacking plan object failed")
        }
        return root
    }

    companion object TrackingPlanParser {
        fun fromJson(jsonObject: JSONObject): TrackingPlan {
            val branch = jsonObject.optString("branch", null)
            val source = jsonObject.optString("source", null)
            val version = jsonObject.optString("version", null)
            val versionId = jsonObject.optString("versionId", null)
            return TrackingPlan(branch, source, version, versionId)
        }
    }
}
