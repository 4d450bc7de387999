/*
 * Error type that FirebaseIdTokenProvider emits for a missing user or an ID token failure.
 */
package com.belvania.fieldtrials.mvvm.network

class AuthException(message: String, cause: Throwable? = null) : Throwable(message, cause)
