/*
 * Applies the token provider and timeout passed at construction to an AuthPluginConfig when
 * invoked.
 */
package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.networking.utils.AuthPluginConfig
import com.elberix.evrivel.quicktrialscore.networking.utils.TokenProvider

internal class AuthPluginConfigBlock(
    private val tokenProvider: TokenProvider,
    private val tokenTimeout: Long,
) : (AuthPluginConfig) -> Unit {
    override fun invoke(install: AuthPluginConfig) {
        install.apply {
            // The labeled this selects the constructor value, because inside apply the config's
            // same-named property would shadow it.
            this.tokenProvider = this@AuthPluginConfigBlock.tokenProvider
            this.tokenTimeoutMillis = this@AuthPluginConfigBlock.tokenTimeout
        }
    }
}
