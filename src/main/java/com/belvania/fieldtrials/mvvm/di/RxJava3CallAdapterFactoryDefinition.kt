/*
 * Koin definition that supplies a Retrofit call adapter factory for RxJava 3 types through
 * RxJava3CallAdapterFactory.create(), ignoring scope and parameters.
 */
package com.belvania.fieldtrials.mvvm.di

import hu.akarnokd.rxjava3.retrofit.RxJava3CallAdapterFactory
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object RxJava3CallAdapterFactoryDefinition  : (Scope, ParametersHolder) -> RxJava3CallAdapterFactory{
    override fun invoke(scope: Scope, parameters: ParametersHolder)= RxJava3CallAdapterFactory.create()
}
