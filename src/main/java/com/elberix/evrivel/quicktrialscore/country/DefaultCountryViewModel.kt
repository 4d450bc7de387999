/*
 * Fulfils the country operations by delegating each to CountryStore, collecting the one value its
 * flow emits and turning it into an Outcome via toOutcome.
 */
package com.elberix.evrivel.quicktrialscore.country

import com.elberix.evrivel.quicktrialscore.database.CountryStore
import com.elberix.evrivel.quicktrialscore.models.CountryModel
import com.elberix.evrivel.quicktrialscore.utils.Outcome
import com.elberix.evrivel.quicktrialscore.utils.toOutcome

import kotlinx.coroutines.flow.single

class DefaultCountryViewModel(
    private val countryStore: CountryStore
) : CountryViewModel {

    /**
     * single() throws unless the store's flow emits exactly one value and completes, which applies
     * to all three calls here.
     */
    override suspend fun updateAllCountries(countries: List<CountryModel>): Outcome<Unit> =
        countryStore.updateAllCountries(countries).single().toOutcome {}

    override suspend fun getAllCountries(): Outcome<List<CountryModel>> =
        countryStore.getAllCountries().single().toOutcome { emptyList() }

    override suspend fun removeAllCountries(): Outcome<Unit> =
        countryStore.removeAllCountries().single().toOutcome {}
}
