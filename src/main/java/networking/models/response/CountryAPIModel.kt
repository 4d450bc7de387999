/*
 * A country record decoded from network JSON by kotlinx.serialization.
 */
package networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field lacks a default, so JSON missing any of the three keys fails to decode.
 */
@Serializable
data class CountryAPIModel(
    val id: Int,
    val name: String,

    @SerialName("iso_country_code")
    val isoCode: String,
)
