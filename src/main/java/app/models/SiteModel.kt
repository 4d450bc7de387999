/*
 * Holds a site's optional coordinates and its owner, country and source ids, as a Model.
 */
package app.models


data class SiteModel(
	val id: String,
	val latitude: Double?,
	val longitude: Double?,
	val partnerId: Int?,
	val customerId: Int?,
	val countryId: Int?,
	val sourceSiteId: String?
) : Model
