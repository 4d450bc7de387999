/*
 * Koin definition factory that builds a DefaultDerivedTraitManager. It resolves one dependency
 * from the scope and takes the other two as definition parameters, which the caller must pass.
 */
package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.database.DerivedTraitOperationStore
import com.elberix.evrivel.quicktrialscore.derivedTraits.DefaultDerivedTraitManager
import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitManager
import com.elberix.evrivel.quicktrialscore.utils.NativeDatabaseWrapper

import org.koin.core.error.DefinitionParameterException
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.ext.getFullName

internal object DerivedTraitManagerFactory : (
    Scope,
    ParametersHolder,
) -> DerivedTraitManager {
    /**
     * Neither parameter has a default. When getOrNull finds no value, the factory throws
     * DefinitionParameterException naming the absent type's full class name, so each request for
     * the manager must supply both a DerivedTraitOperationStore and a NativeDatabaseWrapper.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): DerivedTraitManager = DefaultDerivedTraitManager(
        scope.get(),
        parameters.getOrNull<DerivedTraitOperationStore>() ?: throw DefinitionParameterException(
            "No value found for type '${DerivedTraitOperationStore::class.getFullName()}'"
        ),
        parameters.getOrNull<NativeDatabaseWrapper>() ?: throw DefinitionParameterException(
            "No value found for type '${NativeDatabaseWrapper::class.getFullName()}'"
        ),
    )
}
