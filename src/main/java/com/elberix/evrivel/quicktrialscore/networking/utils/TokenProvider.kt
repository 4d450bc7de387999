package com.elberix.evrivel.quicktrialscore.networking.utils

interface TokenProvider {
    /**
     * Suspends, so implementations may fetch or refresh the token asynchronously.
     */
    suspend fun getToken(): String
}
