package app.data2

/**
 * Location, partner and customer may be null; equality compares every field.
 */
data class SiteRepresentation(
    val id: String,
    val trialId: Int, // links back to the trial
    val name: String,
    val latitude: Double?,
    val longitude: Double?,
    val partnerId: Int?,
    val partnerName: String?,
    val customerId: Int?,
    val customerName: String?
) {
    /** The site's id, as the site selection and the visit rows name it. */
    val siteId: String
        get() = id
}
