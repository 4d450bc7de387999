/*
 * Assembles a ShowStorageWarningUseCase from a StorageCheckerInterface and an
 * EvriVelAnalyticsInterface, both looked up by type in the Koin scope.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.mvvm.persistence.StorageCheckerInterface
import com.belvania.fieldtrials.mvvm.usecase.ShowStorageWarningUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ShowStorageWarningUseCaseDefinition : (Scope, ParametersHolder) -> ShowStorageWarningUseCase {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ShowStorageWarningUseCase {
        // The constructor takes the storage checker first and the analytics instance second, and
        // the ParametersHolder is not consulted.
        return ShowStorageWarningUseCase(scope.get<StorageCheckerInterface>(null, null) , scope.get<EvriVelAnalyticsInterface>(null, null))
    }
}
