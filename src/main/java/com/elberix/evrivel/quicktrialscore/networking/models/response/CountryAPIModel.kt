/*
 * Deserializes a country from JSON, where iso_country_code feeds isoCode, for conversion to
 * CountryModel.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import com.elberix.evrivel.quicktrialscore.models.CountryModel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CountryAPIModel(
    val id: Long,
    val name: String,
    @SerialName("iso_country_code")
    val isoCode: String
)

/**
 * Copies the three fields one to one, without validating them.
 */
internal fun CountryAPIModel.toCountryModel() = CountryModel(
    id = id,
    name = name,
    isoCode = isoCode,
)
