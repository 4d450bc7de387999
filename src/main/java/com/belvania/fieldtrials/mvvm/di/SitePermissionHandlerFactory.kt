/*
 * Creates a SitePermissionHandler from Dao.permission. That value is read when this definition
 * runs and is not resolved from the Koin scope, so a Koin definition or test module cannot replace
 * it.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.createsite.SitePermissionHandler
import com.belvania.fieldtrials.createsite.SitePermissionHandlerInterface
import com.belvania.fieldtrials.utils.Dao
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal object SitePermissionHandlerFactory :
    Function2<Scope, ParametersHolder, SitePermissionHandlerInterface> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SitePermissionHandlerInterface =
        SitePermissionHandler(
            Dao.permission
        )
}
