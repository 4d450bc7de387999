/*
 * Koin definition that delegates to the DataStoreFactory registered under the "withParams"
 * qualifier, passing the Android context as its only parameter; the caller's own parameters are
 * ignored.
 */
package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.datastore.DataStoreFactory
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object DataStoreFactoryDefinition : (Scope, ParametersHolder) -> DataStoreFactory {
    override fun invoke(scope: Scope, parameters: ParametersHolder) = scope.get<DataStoreFactory>(named("withParams")) { parametersOf(scope.androidContext()) }
}
