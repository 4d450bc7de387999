/*
 * Captures a Server and a tenant code. When invoked, it packs them into a Koin ParametersHolder in
 * that order for the path-provider lookup in DatabaseUploaderDefinition.
 */
package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.utils.Server
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

internal class DatabasePathProviderParams(
    private val server: Server,
    private val tenantCode: String
) : () -> ParametersHolder {
    override fun invoke(): ParametersHolder = parametersOf(server, tenantCode)
}
