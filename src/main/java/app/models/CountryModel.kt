/*
 * Country record pairing a numeric id and name with an ISO code.
 */
package app.models


data class CountryModel(
    val id: Int,
    val name: String,
    val isoCode: String,
) : Model
