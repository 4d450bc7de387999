package com.elberix.evrivel.quicktrialscore.networking.utils

interface TokenProvider {
    /**
     * Suspends, so implementations may fetch or refresh the token asynchronously. Null when there
     * is no token; AuthPlugin then aborts the request with InvalidTokenException.
     */
    suspend fun getToken(): String?
}
