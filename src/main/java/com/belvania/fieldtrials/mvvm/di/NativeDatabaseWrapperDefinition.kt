package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.utils.NativeDatabaseWrapper
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.backend.db.AndroidDatabaseWrapper
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object NativeDatabaseWrapperDefinition : (Scope, ParametersHolder) -> NativeDatabaseWrapper{
    /**
     * Exposes the Android wrapper as NativeDatabaseWrapper; the analytics interface must be
     * resolvable in this scope.
     */
    override fun invoke(s: Scope, p: ParametersHolder) = AndroidDatabaseWrapper(
        analytics = s.get<EvriVelAnalyticsInterface>()
    )
}
