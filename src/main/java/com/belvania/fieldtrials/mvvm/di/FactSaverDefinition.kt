package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.overview.data.FactSaver
import com.belvania.fieldtrials.overview.data.FactSaverInterface
import com.belvania.fieldtrials.utils.Dao
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FactSaverDefinition : (Scope, ParametersHolder) -> FactSaverInterface {
    /**
     * The DAOs come from the static Dao holder, not the scope, so injection cannot replace them.
     */
    override fun invoke(s: Scope, p: ParametersHolder) =
        FactSaver(
            visitDao = Dao.visit,
            factDao = Dao.fact
        )
}
