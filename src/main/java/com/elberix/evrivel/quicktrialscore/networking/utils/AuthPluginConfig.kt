/*
 * Settings for AuthPlugin; a null tokenProvider makes authRequired requests throw
 * InvalidTokenException.
 */
package com.elberix.evrivel.quicktrialscore.networking.utils

class AuthPluginConfig {
    var tokenProvider: TokenProvider? = null
    var tokenTimeoutMillis: Long = 3000L
}
