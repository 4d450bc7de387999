/*
 * Pairs a partner id with its partner text, with a labelled toString.
 */
package app.trial3

data class UniquePartner(
    val partnerId: Int,
    val partner: String,
) {
    override fun toString(): String = "GetOrderedListOfUniquePartners(partnerId=$partnerId, partner=$partner)"
}
