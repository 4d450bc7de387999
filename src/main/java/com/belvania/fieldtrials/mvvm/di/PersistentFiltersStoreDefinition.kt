/*
 * Creates a PersistentFiltersStore backed by the application's private SharedPreferences file
 * "overview-filters-v2", plus a second dependency that is resolved by type from the scope.
 */
package com.belvania.fieldtrials.mvvm.di

import android.content.Context
import com.belvania.fieldtrials.FieldTrialsApplication
import com.belvania.fieldtrials.overview.filters.model.PersistentFiltersStore
import com.belvania.fieldtrials.overview.filters.model.PersistentFiltersStoreInterface
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object PersistentFiltersStoreDefinition : Function2<Scope, ParametersHolder, PersistentFiltersStoreInterface> {
    /**
     * The file name decides where saved filters live, so renaming it starts from an empty
     * preferences file and leaves previously saved filters unread.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): PersistentFiltersStoreInterface =
        PersistentFiltersStore(
            FieldTrialsApplication.getInstance().getSharedPreferences(
                "overview-filters-v2",
                Context.MODE_PRIVATE
            ),
            scope.get()
        )
}
