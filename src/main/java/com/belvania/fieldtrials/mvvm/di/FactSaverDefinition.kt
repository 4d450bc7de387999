package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.overview.data.FactSaver
import com.belvania.fieldtrials.overview.data.FactSaverInterface
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FactSaverDefinition : (Scope, ParametersHolder) -> FactSaverInterface {
    /** FactSaver stores through the shared store (SharedStore), so it takes nothing from the scope. */
    override fun invoke(scope: Scope, parameters: ParametersHolder) = FactSaver()
}
