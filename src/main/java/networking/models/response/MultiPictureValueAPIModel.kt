/*
 * Describes one picture entry as decoded from JSON, with the modified and created fields parsed
 * into Instant timestamps.
 */
package networking.models.response

import kotlinx.datetime.Instant as Timestamp
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only comment and modified have null defaults, so id, url, name and created must all be given
 * when constructing it in code.
 */
@Serializable
data class MultiPictureValueAPIModel(
    @SerialName("id")
    val id: String,
    @SerialName("url")
    val url: String?,
    @SerialName("name")
    val name: String?,
    @SerialName("comment")
    val comment: String? = null,
    @SerialName("modified")
    val modifiedAt: Timestamp? = null,
    @SerialName("created")
    val createdAt: Timestamp?
)
