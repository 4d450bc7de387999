/*
 * Koin definition that creates a new DriverFactory from the Android context, which Koin must have
 * been started with for androidContext() to succeed.
 */
package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.database.DriverFactory
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DriverFactoryDefinition:  (Scope, ParametersHolder) -> DriverFactory{
    override fun invoke(scope: Scope, parameters: ParametersHolder)= DriverFactory(scope.androidContext())
}
