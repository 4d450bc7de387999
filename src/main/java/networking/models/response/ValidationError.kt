/*
 * Holds a server validation response, each field listing complaints about one area of a request.
 */
package networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every field defaults to empty, so an omitted key decodes as no complaints; SerialName maps wire
 * names such as "plots" to dimensions.
 */
@Serializable
data class ValidationError(
    @SerialName("app_version")
    val version: List<String> = listOf(),
    val tenant: List<String> = listOf(),
    val facts: Map<String, JsonElement> = mapOf(),
    @SerialName("fact_logs")
    val factLogs: Map<String, JsonElement> = mapOf(),
    val extras: Map<String, JsonElement> = mapOf(),
    @SerialName("extra_logs")
    val extraLogs: Map<String, JsonElement> = mapOf(),
    @SerialName("plots")
    val dimensions: Map<String, JsonElement> = mapOf()
)
