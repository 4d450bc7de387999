/*
 * Hands Koin a new DefaultObservationReferenceTableInformationProvider on each call. Neither scope
 * nor parameters are read, so whether instances are shared is left to the definition that
 * registers this factory.
 */
package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.derivedTraits.DefaultObservationReferenceTableInformationProvider
import com.elberix.evrivel.quicktrialscore.derivedTraits.ObservationReferenceTableInformationProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ObservationReferenceTableInformationProviderFactory : (Scope, ParametersHolder) -> ObservationReferenceTableInformationProvider {

    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): ObservationReferenceTableInformationProvider = DefaultObservationReferenceTableInformationProvider()
}
