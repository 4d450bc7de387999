/*
 * Supplies the auth interface as a factory: each call builds a new DefaultFirebaseAuth, needing
 * nothing from the scope or the caller's parameters.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.firebase.DefaultFirebaseAuth
import com.belvania.fieldtrials.mvvm.firebase.FirebaseAuthInterface
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FirebaseAuthDefinition : Function2<Scope, ParametersHolder, FirebaseAuthInterface> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): FirebaseAuthInterface =
        DefaultFirebaseAuth()
}
