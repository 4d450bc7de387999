package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.analytics.AnalyticService
import com.belvania.fieldtrials.analytics.DefaultAnalyticService
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Wraps the scope's EvriVelAnalyticsInterface in a new DefaultAnalyticService on each
 * invocation. Caller parameters are unused.
 */
internal object AnalyticServiceDefinition : Function2<Scope, ParametersHolder, AnalyticService> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): AnalyticService =
        DefaultAnalyticService(
            scope.get<EvriVelAnalyticsInterface>()
        )
}
