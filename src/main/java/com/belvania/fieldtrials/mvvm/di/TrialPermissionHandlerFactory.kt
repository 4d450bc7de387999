/*
 * Koin factory for TrialPermissionHandlerInterface that takes nothing from the scope and passes
 * the scheduled-visit, dimension and permission DAOs from the Dao holder to
 * TrialPermissionHandler.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.siteselection.TrialPermissionHandler
import com.belvania.fieldtrials.siteselection.TrialPermissionHandlerInterface
import com.belvania.fieldtrials.utils.Dao

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TrialPermissionHandlerFactory: (Scope, ParametersHolder) -> TrialPermissionHandlerInterface {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): TrialPermissionHandlerInterface {
        // The order here puts scheduled visit before dimension, the reverse of
        // TrialDetailProviderFactory.
        return TrialPermissionHandler(
            Dao.scheduledVisit,
            Dao.dimension,
            Dao.permission
        )
    }
}
