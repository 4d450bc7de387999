/*
 * Group record whose id and name are both required when decoding.
 */
package networking.models.response

import kotlinx.serialization.Serializable

@Serializable
data class GroupAPIModel(
    val id: String,
    val name: String)
