/*
 * Wraps a Database and an AnalyticService as a zero-argument function returning a Koin
 * ParametersHolder, usable where a parameters lambda is expected.
 */
package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.analytics.AnalyticService
import com.elberix.quicktrialscore.Database
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

class CountryStoreParams(
    private val sharedDatabase: Database,
    private val analyticService: AnalyticService
) : Function0<ParametersHolder> {

    /**
     * parametersOf keeps argument order, so a consumer reading by index gets the database at 0 and
     * the service at 1.
     */
    override fun invoke(): ParametersHolder = parametersOf(sharedDatabase, analyticService)
}
