/*
 * Builds a new FirebaseIdTokenProvider on each call from the FirebaseAuthInterface resolved in the
 * current scope; caller parameters are ignored, so that interface must be resolvable there.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.firebase.FirebaseAuthInterface
import com.belvania.fieldtrials.mvvm.network.FirebaseIdTokenProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FirebaseIdTokenProviderDefinition : Function2<Scope, ParametersHolder, FirebaseIdTokenProvider> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): FirebaseIdTokenProvider =
        FirebaseIdTokenProvider(scope.get<FirebaseAuthInterface>())
}
