package networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A representation of a site index entry on the network
 *
 * @property id A string value of the sites id
 * @property name A string value of the sites name
 * @property customer Optional string value of customers name
 * @property partner Optional string value of the partner name
 * @property customerId Optional integer value of the customer id
 * @property partnerId Optional integer value of the partner id
 */
@Serializable
data class SiteIndexDataAPIModel(
    val id: String,
    val name: String,
    val customer: String?,
    val partner: String?,

    @SerialName("customer_id")
    val customerId: Int?,

    @SerialName("partner_id")
    val partnerId: Int?

)
