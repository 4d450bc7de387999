/*
 * Plain holder for a site's name plus optional customer and partner names and ids.
 */
package app.models

data class SiteIndexModel(
	val id: String,
	val name: String,
	val customer: String?,
	val customerId: Int?,
	val partner: String?,
	val partnerId: Int?
)
