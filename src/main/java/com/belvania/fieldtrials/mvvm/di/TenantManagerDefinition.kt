/*
 * Builds a TenantManager around Dao.tenant on each invoke and exposes it through
 * TenantManagerInterface, ignoring both scope and parameters.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.persistence.TenantManager
import com.belvania.fieldtrials.mvvm.persistence.TenantManagerInterface
import com.belvania.fieldtrials.utils.Dao
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object TenantManagerDefinition : Function2<Scope, ParametersHolder, TenantManagerInterface> {
    override fun invoke(scope: Scope, params: ParametersHolder): TenantManagerInterface =
        TenantManager(Dao.tenant)
}
