/*
 * Koin definition that builds the Database with createDatabase from the DriverFactory in the
 * scope, so a DriverFactory must be registered for this to resolve.
 */
package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.database.DriverFactory
import com.elberix.evrivel.quicktrialscore.database.createDatabase
import com.elberix.quicktrialscore.Database
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DatabaseDefinition : (Scope, ParametersHolder) -> Database{
    override fun invoke(scope: Scope, parameters: ParametersHolder) = createDatabase(scope.get<DriverFactory>())
}
