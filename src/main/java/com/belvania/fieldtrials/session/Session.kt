/*
 * Keeps the signed-in user's session. It reads Firebase ID tokens for requests and treats a user
 * stored in Settings as logged in. On login it records that user for settings, analytics and crash
 * reports. Logout undoes this in one sequence: Firebase sign-out, wiping both local databases,
 * resetting user, tenant and sync settings, and removing derived traits and countries. Any failure
 * in that sequence becomes a false result and an error event, and whatever was already cleared
 * stays cleared.
 */
package com.belvania.fieldtrials.session

import android.content.Context

import app.crashreport.ErrorReporter
import app.media.Settings
import app.models.UserModel
import auth2.AuthProvider
import com.google.android.gms.tasks.Tasks
import com.elberix.evrivel.quicktrialscore.country.CountryViewModel
import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitManager
import com.belvania.fieldtrials.FieldTrialsApplication
import com.belvania.fieldtrials.analytics.AnalyticEvents
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.backend.db.models.User
import com.belvania.fieldtrials.mvvm.persistence.AppDatabase
import com.belvania.fieldtrials.mvvm.viewmodel.login.LoginProviderType
import com.belvania.fieldtrials.utils.LogUtils
import com.google.firebase.auth.FirebaseAuth

import java.sql.SQLException

import kotlinx.coroutines.runBlocking

import metrics.Analytics

import org.koin.java.KoinJavaComponent

class Session(
    private val firebaseAuth: FirebaseAuth,
    private val settings: Settings,
    private val analytics: EvriVelAnalyticsInterface,
    private val crashReporter: ErrorReporter,
    private val derivedTraitManager: DerivedTraitManager,
    private val countryViewModel: CountryViewModel,
    private val selectiveSyncEnabledStore: Analytics,
) : SessionInterface {
    /**
     * Blocks the calling thread until Firebase answers, and with forceRefresh false a cached token
     * is reused while it is still valid. Returns null when nobody is signed in to Firebase or the
     * task fails, including when Tasks.await rejects a call made on the main thread.
     */
    override fun getAuthToken(): String? {
        val firebaseUser = firebaseAuth.currentUser ?: return null

        return try {
            Tasks.await(
                firebaseUser.getIdToken(false),
            ).token
        } catch (e: Exception) {
            LogUtils.e(TAG, "error getting firebase id token", e)

            null
        }
    }

    /**
     * The logged-in state comes from the user kept in Settings, not from Firebase, so this can be
     * true while getAuthToken returns null. Each call also logs an analytics event.
     */
    override fun isLoggedIn(): Boolean {
        val isLoggedIn = settings.lastUser != null
        analytics.logEvent(
            AnalyticEvents.UserLifecycleEvent(
                eventName = "checking_user_logged_in",
                parameters =
                    mutableMapOf(
                        "is_logged_in" to isLoggedIn,
                    ),
            ),
        )

        return isLoggedIn
    }

    /**
     * A null user clears the stored user and the analytics and crash-report ids, but the provider
     * type is still saved.
     */
    override fun login(user: User?, loginProviderType: LoginProviderType) {
        analytics.logEvent(AnalyticEvents.UserLifecycleEvent("logging_user_in"))
        settings.lastUser = user?.let { UserModel(it.id, it.name, it.email) }
        // The mapping is by constant name, so every LoginProviderType name needs a matching
        // AuthProvider constant; otherwise valueOf throws IllegalArgumentException before the
        // analytics and crash ids are set.
        settings.loginProviderType = AuthProvider.valueOf(loginProviderType.name)

        analytics.setUserId(user?.id)
        crashReporter.setUser(user?.id, user?.name)
    }

    override fun logout(context: Context): Boolean {
        analytics.logEvent(AnalyticEvents.UserLifecycleEvent("logging_user_out"))
        return try {
            // Firebase sign-out runs first; if a later step throws, false is returned and the
            // steps after it are skipped.
            firebaseAuth.signOut()
            clearDatabases()
            settings.lastUser = null
            settings.loginProviderType = null
            // The tenant and its sync state are reset; server URL and ignored update stay.
            settings.lastTenantSlug = null
            settings.syncLastSuccessful = null
            settings.syncLastAttempt = null
            settings.syncLastUploadOnlySuccessful = null
            settings.syncLastUploadOnlyAttempt = null
            settings.isSyncInitialCompleted = false
            settings.setMaxPictureSpace(0)
            selectiveSyncEnabledStore.save(false)
            // runBlocking holds the calling thread until both suspend removals finish, so logout
            // returns only after derived traits and countries are gone.
            runBlocking {
                derivedTraitManager.removeAllData()
                countryViewModel.removeAllCountries()
            }
            analytics.setUserId(null)
            crashReporter.setUser(null, null)
            true
        } catch (e: Exception) {
            analytics.logEvent(
                AnalyticEvents.ErrorEvent(
                    eventName = "failure_logging_out",
                    parameters =
                        mutableMapOf(
                            "reason" to e,
                        ),
                ),
            )
            false
        }
    }

    override fun clearDatabases() {
        // The Lazy from inject is resolved only at .value, after the application database has
        // already been cleared.
        val appDb = KoinJavaComponent.inject<AppDatabase>(AppDatabase::class.java)
        try {
            (FieldTrialsApplication.getInstance() as FieldTrialsApplication).getDB().clearTables()
            appDb.value.clearAllTables()
        } catch (e: SQLException) {
            // Wrapping the error in RuntimeException lets logout's catch-all report it, and a
            // failure in the first clear leaves the second database untouched.
            throw RuntimeException(e)
        }
    }

    companion object {
        private const val TAG = "Session"
    }
}
