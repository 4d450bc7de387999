/*
 * Declares suspending operations to replace, read and clear the whole country list, each returning
 * its result wrapped in an Outcome.
 */
package com.elberix.evrivel.quicktrialscore.country

import com.elberix.evrivel.quicktrialscore.models.CountryModel
import com.elberix.evrivel.quicktrialscore.utils.Outcome

interface CountryViewModel {
    suspend fun updateAllCountries(countries: List<CountryModel>): Outcome<Unit>
    suspend fun getAllCountries(): Outcome<List<CountryModel>>
    suspend fun removeAllCountries(): Outcome<Unit>
}
