/*
 * Wraps the shared Database in a Koin ParametersHolder; DerivedTraitManagerDefinition uses it to
 * resolve the DerivedTraitOperationStore.
 */
package com.belvania.fieldtrials.mvvm.di

import com.elberix.quicktrialscore.Database
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

class DerivedTraitOperationStoreParams(
    private val sharedDatabase: Database
) : Function0<ParametersHolder> {

    override fun invoke(): ParametersHolder = parametersOf(sharedDatabase)
}
