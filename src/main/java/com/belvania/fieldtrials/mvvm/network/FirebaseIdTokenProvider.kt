/*
 * Wraps a Firebase ID token fetch in a Single and turns every failure into AuthException.
 */
package com.belvania.fieldtrials.mvvm.network

import com.google.android.gms.tasks.Tasks
import com.belvania.fieldtrials.mvvm.firebase.FirebaseAuthInterface
import com.belvania.fieldtrials.utils.LogUtils

import io.reactivex.rxjava3.core.Single

class FirebaseIdTokenProvider(private val auth: FirebaseAuthInterface) {
    fun get(): Single<String> {
        // The token is fetched on subscription, so each subscriber triggers its own fetch.
        return Single.create { emitter ->
            auth.user.let { user ->
                if (user == null) {
                    emitter.onError(AuthException("No firebase user authenticated, need to re-login"))
                    return@create
                }
                try {
                    // getIdToken(false) reuses a cached, unexpired token. Tasks.await blocks the
                    // subscribing thread and throws on the main thread, so subscribe on a
                    // background scheduler.
                    val response = Tasks.await(user.getIdToken(false))
                    if (response.token != null) {
                        emitter.onSuccess(response.token!!)
                    } else {
                        emitter.onError(AuthException("Firebase auth id token was null"))
                    }
                } catch (t: Throwable) {
                    LogUtils.e(TAG, "error getting firebase id token", t)
                    emitter.onError(AuthException("Error getting firebase auth id token", t))
                }
            }
        }
    }

    companion object {
        val TAG = this::class.simpleName
    }
}
