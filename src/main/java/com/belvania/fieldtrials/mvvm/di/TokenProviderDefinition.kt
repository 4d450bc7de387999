/*
 * Koin definition that backs the core's TokenProvider with a FirebaseAuthTokenProvider built from
 * the SessionInterface in the scope; it ignores the passed parameters.
 */
package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.networking.utils.TokenProvider
import com.belvania.fieldtrials.session.FirebaseAuthTokenProvider
import com.belvania.fieldtrials.session.SessionInterface
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TokenProviderDefinition : (Scope, ParametersHolder) -> TokenProvider {
    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        FirebaseAuthTokenProvider(
            session = scope.get<SessionInterface>(),
        )
}
