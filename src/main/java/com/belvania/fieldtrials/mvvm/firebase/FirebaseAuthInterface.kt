/*
 * Contract for user, tenant, sign-in intent, sign-out and verification calls, so callers such as
 * FirebaseIdTokenProvider avoid Firebase directly; DefaultFirebaseAuth implements it.
 */
package com.belvania.fieldtrials.mvvm.firebase

import android.content.Context
import android.content.Intent

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseUser

interface FirebaseAuthInterface {
    val user: FirebaseUser?

    fun setTenantId(tenantId: String)

    fun signOut(context: Context): Task<Void>

    fun getGoogleLoginIntent(email: String?): Intent

    fun getMicrosoftLoginIntent(email: String?): Intent

    fun getPasswordLoginIntent(email: String?): Intent

    fun sendEmailVerification(): Task<Void>?
}
