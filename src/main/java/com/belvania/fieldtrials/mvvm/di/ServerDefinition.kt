/*
 * Always returns Server.PRODUCTION whatever the scope or parameters, so no scope state can select
 * a different server through this definition.
 */
package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.utils.Server
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ServerDefinition : Function2<Scope, ParametersHolder, Server> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): Server = Server.PRODUCTION
}
