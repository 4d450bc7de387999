/*
 * Wraps the scope's DatabaseInformationProvider in a new TrialFilterQueryProvider on each call.
 * Caller parameters are ignored, so nothing extra has to be passed when resolving it.
 */
package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.dataProvider.TrialFilterQueryProvider
import com.elberix.evrivel.quicktrialscore.utils.DatabaseInformationProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TrialFilterQueryProviderFactory : (Scope, ParametersHolder) -> TrialFilterQueryProvider {

    override fun invoke(scope: Scope, parameters: ParametersHolder): TrialFilterQueryProvider {
        return TrialFilterQueryProvider(scope.get<DatabaseInformationProvider>())
    }
}
