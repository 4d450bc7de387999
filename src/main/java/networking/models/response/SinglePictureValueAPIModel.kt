package networking.models.response

import kotlinx.serialization.Serializable

/**
 * A representation of a single picture on the network
 *
 * @property name A string value representing the filename of the picture
 * @property url Optional string representing the URL to download the picture from
 */

@Serializable
data class SinglePictureValueAPIModel (
    val name: String,
    val url: String? = null
)
