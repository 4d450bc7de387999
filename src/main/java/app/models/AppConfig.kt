/*
 * Immutable holder of app-wide settings, including base URL and two timeouts.
 */
package app.models

data class AppConfig(
    val isDebug: Boolean,
    val baseURL: String,
    val languageCode: String,
    val tokenTimeout: Long,
    val requestTimeout: Long
)
