/*
 * Produces a DerivedTraitViewModel by resolving the unqualified DerivedTraitManager from the
 * scope, then requesting the "withParams"-qualified view model with that manager as its only
 * parameter.
 */
package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitManager
import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

object DerivedTraitViewModelDefinition : Function2<Scope, ParametersHolder, DerivedTraitViewModel> {
    override fun invoke(scope: Scope, params: ParametersHolder): DerivedTraitViewModel {
        val derivedTraitManager: DerivedTraitManager = scope.get()

        // If no "withParams" definition exists, get throws rather than returning null.
        return scope.get(
            qualifier = named("withParams"),
            parameters = DerivedTraitViewModelParams(
                derivedTraitManager
            )
        )
    }
}
