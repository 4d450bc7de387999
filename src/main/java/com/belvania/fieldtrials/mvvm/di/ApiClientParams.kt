/*
 * Packs the token provider, server URL, locale-and-country string, token timeout and timeout into
 * a Koin parameter holder for a definition that reads them.
 */
package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.networking.utils.TokenProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

internal class ApiClientParams(
    private val tokenProvider: TokenProvider,
    private val serverUrl: String,
    private val localeAndCountry: String,
    private val tokenTimeout: Int,
    private val timeout: Long,
) : () -> ParametersHolder {
    /**
     * Values go in this fixed order, and the two String values can only be told apart by position.
     */
    override fun invoke() =
        parametersOf(tokenProvider, serverUrl, localeAndCountry, tokenTimeout, timeout)
}
