/*
 * Holds an integer id with an optional version and an optional permission hash.
 */
package app.api.model

data class GetForSync(
    val id: Int,
    val version: String?,
    val permissionHash: String?
)
