/*
 * Converts API country models to country models, stores them all through the country view model,
 * and reports the result on a completable emitter.
 */
package com.belvania.fieldtrials.mvvm.repository

import com.elberix.evrivel.quicktrialscore.country.CountryViewModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.CountryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.toCountryModel
import io.reactivex.rxjava3.core.CompletableEmitter

private class UpdateCountriesCoroutine(
    private val repository: SyncRepository,
    private val countries: List<CountryAPIModel>,
    private val emitter: CompletableEmitter
) {

    suspend fun run() {
        // Each API model is mapped one-to-one before the single bulk update.
        val result =
            repository.countryViewModel.updateAllCountries(countries.map { it.toCountryModel() })
        result.throwableOrNull?.let {
            emitter.onError(it)
        }
        emitter.onComplete()
    }
}
