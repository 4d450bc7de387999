/*
 * Wraps a CountryStore as a zero-argument function that yields a Koin ParametersHolder containing
 * only that store.
 */
package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.database.CountryStore
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

class CountryViewModelParams(
    private val countryStore: CountryStore
) : Function0<ParametersHolder> {

    override fun invoke(): ParametersHolder = parametersOf(countryStore)
}
