/*
 * Maps a country API response to CountryModel, copying id, name and ISO code one for one.
 */
package app.models

import networking.models.response.CountryAPIModel

fun CountryAPIModel.toModel(): CountryModel {
    return CountryModel(id = id,
        name = name,
        isoCode = isoCode)
}
