/*
 * Builds a DerivedTraitManager by resolving its inputs from the Koin scope and then requesting the
 * definition registered under the "withParams" qualifier. The shared Database is first used as the
 * parameter for resolving a DerivedTraitOperationStore, and that store, together with the
 * NativeDatabaseWrapper, becomes the manager's parameters.
 */
package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.database.DerivedTraitOperationStore
import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitManager
import com.elberix.evrivel.quicktrialscore.utils.NativeDatabaseWrapper
import com.elberix.quicktrialscore.Database
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

object DerivedTraitManagerDefinition : Function2<Scope, ParametersHolder, DerivedTraitManager> {
    override fun invoke(scope: Scope, params: ParametersHolder): DerivedTraitManager {
        val sharedDatabase: Database = scope.get()
        val databaseWrapper: NativeDatabaseWrapper = scope.get()

        // The inner store lookup runs before the outer get because its result is one of the
        // manager's parameters; any missing definition makes get throw.
        return scope.get(
            qualifier = named("withParams"),
            parameters = DerivedTraitManagerParams(
                scope.get<DerivedTraitOperationStore>(
                    parameters = DerivedTraitOperationStoreParams(
                        sharedDatabase
                    )
                ),
                databaseWrapper
            )
        )
    }
}
