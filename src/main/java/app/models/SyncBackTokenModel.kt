/*
 * Holds per-trial sync data: an optional version and permission hash.
 */
package app.models

data class SyncBackTokenModel(
    val trialId: Int,
    val version: String?,
    val permissionHash: String?,
)
