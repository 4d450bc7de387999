/*
 * Wraps a DerivedTraitManager in a Koin ParametersHolder, which serves as the parameters for the
 * "withParams" view model lookup in DerivedTraitViewModelDefinition.
 */
package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

class DerivedTraitViewModelParams(
    private val derivedTraitManager: DerivedTraitManager
) : Function0<ParametersHolder> {

    override fun invoke(): ParametersHolder = parametersOf(derivedTraitManager)
}
