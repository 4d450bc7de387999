/*
 * Copies a Country row's id, name and ISO code into a CountryModel, for TagRepository.
 */
package app.facts

import app.models.CountryModel
import app.trial3.Country

fun Country.toTag(): CountryModel = CountryModel(
    id = this.id,
    name = this.name,
    isoCode = this.isoCode
)
