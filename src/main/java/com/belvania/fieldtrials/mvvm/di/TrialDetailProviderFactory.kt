/*
 * Builds the trial detail provider in two layers. First a TrialDetailProvider is fed the dimension
 * and scheduled-visit DAOs from the Dao holder plus a permission handler resolved from Koin. Then
 * a TrialDetailProviderWithLogs around it also receives the analytics interface.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.siteselection.TrialDetailProvider
import com.belvania.fieldtrials.siteselection.TrialDetailProviderInterface
import com.belvania.fieldtrials.siteselection.TrialDetailProviderWithLogs
import com.belvania.fieldtrials.siteselection.TrialPermissionHandlerInterface
import com.belvania.fieldtrials.utils.Dao

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TrialDetailProviderFactory: (Scope, ParametersHolder) -> TrialDetailProviderInterface {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): TrialDetailProviderInterface {
        val dimensionDao = Dao.dimension
        val scheduledVisitDao = Dao.scheduledVisit
        val permissionHandler = scope.get<TrialPermissionHandlerInterface>()
        // Argument order is dimension, scheduled visit, permission handler; this inner instance is
        // never returned directly.
        val trialDetailProvider = TrialDetailProvider(
            dimensionDao,
            scheduledVisitDao,
            permissionHandler
        )
        // Resolved only after the inner provider exists; callers receive the outer instance typed
        // as the interface.
        val analytics = scope.get<EvriVelAnalyticsInterface>()
        // Wraps the provider so its calls are logged to analytics
        return TrialDetailProviderWithLogs(
            trialDetailProvider,
            analytics
        )
    }
}
