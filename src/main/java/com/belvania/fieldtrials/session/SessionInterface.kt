/*
 * Declares the session operations the app depends on: token lookup, the logged-in check, login,
 * logout with a success flag, and wiping local databases.
 */
package com.belvania.fieldtrials.session

import android.content.Context

import com.belvania.fieldtrials.backend.db.models.User
import com.belvania.fieldtrials.mvvm.viewmodel.login.LoginProviderType

interface SessionInterface {
    fun getAuthToken(): String?
    fun isLoggedIn(): Boolean
    fun login(
        user: User?,
        loginProviderType: LoginProviderType,
    )

    fun logout(context: Context): Boolean
    fun clearDatabases()
}
