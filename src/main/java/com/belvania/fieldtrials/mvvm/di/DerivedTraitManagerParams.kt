/*
 * Holds a DerivedTraitOperationStore and a NativeDatabaseWrapper and hands them to Koin, store
 * first, as the parameters for the "withParams" DerivedTraitManager lookup.
 */
package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.database.DerivedTraitOperationStore
import com.elberix.evrivel.quicktrialscore.utils.NativeDatabaseWrapper
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

class DerivedTraitManagerParams(
    private val operationStore: DerivedTraitOperationStore,
    private val databaseWrapper: NativeDatabaseWrapper
) : Function0<ParametersHolder> {

    override fun invoke(): ParametersHolder = parametersOf(
        operationStore,
        databaseWrapper
    )
}
