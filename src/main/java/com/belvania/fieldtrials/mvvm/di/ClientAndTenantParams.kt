/*
 * Hands Koin an HttpClient plus the tenant function itself, not its current value, so readers get
 * the tenant later.
 */
package com.belvania.fieldtrials.mvvm.di

import io.ktor.client.HttpClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

internal class ClientAndTenantParams(
    private val client: HttpClient,
    private val tenantProvider: () -> String
) : () ->ParametersHolder{
    override fun invoke() = parametersOf(client,tenantProvider)
}
