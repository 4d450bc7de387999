package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.analytics.AnalyticService
import com.elberix.evrivel.quicktrialscore.country.CountryViewModel
import com.elberix.evrivel.quicktrialscore.database.CountryStore
import com.elberix.quicktrialscore.Database
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Builds the view model from scope dependencies and hands them to the "withParams" definition.
 * Caller parameters are ignored.
 */
internal object CountryViewModelDefinition : Function2<Scope, ParametersHolder, CountryViewModel> {
    override fun invoke(scope: Scope, params: ParametersHolder): CountryViewModel {
        val sharedDatabase: Database = scope.get()
        val analyticService: AnalyticService = scope.get()
        // This database and analytics service build the CountryStore, which is then the only
        // parameter passed to the view model.
        // CountryStore is resolved with both dependencies taken from this scope.
        val countryStore: CountryStore = scope.get(
            parameters = CountryStoreParams(
                sharedDatabase,
                analyticService
            )
        )

        // Qualified lookup avoids recursion into this definition; as an appModule single, Session
        // and others share the result.
        return scope.get(
            qualifier = named("withParams"),
            parameters = CountryViewModelParams(
                countryStore
            )
        )
    }
}
