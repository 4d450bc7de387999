/*
 * Builds the TraitActionHandler, exposed only through its interface, from the analytics interface
 * and GridIndexGenerator resolved in the scope plus the Dao object's traitAction, fact and mm
 * members. Those three are read straight from the global object, not from Koin, so scope
 * definitions cannot replace them.
 */
package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.grid.GridIndexGenerator
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.overview.data.TraitActionHandler
import com.belvania.fieldtrials.overview.data.TraitActionHandlerInterface
import com.belvania.fieldtrials.utils.Dao
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TraitActionHandlerDefinition : Function2<Scope, ParametersHolder, TraitActionHandlerInterface> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): TraitActionHandlerInterface =
        TraitActionHandler(scope.get<EvriVelAnalyticsInterface>(), Dao.traitAction, Dao.fact, Dao.mm, scope.get<GridIndexGenerator>())
}
