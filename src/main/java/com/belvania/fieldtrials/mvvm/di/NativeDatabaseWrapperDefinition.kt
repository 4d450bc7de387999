package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.utils.NativeDatabaseWrapper
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.backend.db.SharedDatabaseWrapper
import app.cash.sqldelight.db.SqlDriver
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object NativeDatabaseWrapperDefinition : (Scope, ParametersHolder) -> NativeDatabaseWrapper{
    /**
     * Exposes the shared store's wrapper as NativeDatabaseWrapper (the core's SQL runs on shared-db.db);
     * the analytics interface and the SqlDriver must be resolvable in this scope.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder) = SharedDatabaseWrapper(
        analytics = scope.get<EvriVelAnalyticsInterface>(),
        driver = scope.get<SqlDriver>()
    )
}
