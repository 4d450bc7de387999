/*
 * Builds an OverviewDataProvider with no arguments and returns it typed as
 * OverviewDataProviderInterface. Any module using this definition therefore binds the interface,
 * not the concrete class.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.overview.data.OverviewDataProvider
import com.belvania.fieldtrials.overview.data.OverviewDataProviderInterface
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal object OverviewDataProviderFactory :
    Function2<Scope, ParametersHolder, OverviewDataProviderInterface> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): OverviewDataProviderInterface =
        OverviewDataProvider()
}
