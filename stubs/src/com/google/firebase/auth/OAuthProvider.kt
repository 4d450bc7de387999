// Stand-in for Firebase Auth (com.google.firebase:firebase-auth), not the real library: only the
// members the app calls, working against the in-memory standin.auth.StandInAuthServer.
package com.google.firebase.auth

/** A provider signed in through its web page, such as "microsoft.com". */
class OAuthProvider private constructor(
    val providerId: String,
    internal val customParameters: Map<String, String>,
) {
    class Builder internal constructor(private val providerId: String) {
        private val parameters = mutableMapOf<String, String>()

        fun addCustomParameter(paramKey: String, paramValue: String): Builder {
            parameters[paramKey] = paramValue
            return this
        }

        fun build(): OAuthProvider = OAuthProvider(providerId, parameters.toMap())
    }

    companion object {
        @JvmStatic
        fun newBuilder(providerId: String): Builder = Builder(providerId)
    }
}
