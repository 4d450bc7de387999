package com.belvania.fieldtrials.session

import android.content.Context

import com.google.android.gms.tasks.Tasks
import com.elberix.evrivel.quicktrialscore.country.CountryViewModel
import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitManager
import com.belvania.fieldtrials.FieldTrialsApplication
import com.belvania.fieldtrials.analytics.AnalyticEvents
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.backend.db.models.User
import com.belvania.fieldtrials.crashReporter.CrashReporterInterface
import com.belvania.fieldtrials.managers.SettingsInterface
import com.belvania.fieldtrials.mvvm.firebase.FirebaseAuthInterface
import com.belvania.fieldtrials.mvvm.persistence.AppDatabase
import com.belvania.fieldtrials.mvvm.viewmodel.login.LoginProviderType
import com.belvania.fieldtrials.utils.LogUtils

import java.sql.SQLException

import kotlinx.coroutines.runBlocking

import org.koin.java.KoinJavaComponent

class Session(
    private val firebaseAuth: FirebaseAuthInterface,
    private val settings: SettingsInterface,
    private val analytics: EvriVelAnalyticsInterface,
    private val crashReporter: CrashReporterInterface,
    private val derivedTraitManager: DerivedTraitManager,
    private val countryViewModel: CountryViewModel,
) : SessionInterface {
    /**
     * Blocks the calling thread on Tasks.await; any failure, including calling it on the main
     * thread, is logged and returns null.
     */
    override fun getAuthToken(): String? {
        val firebaseUser = firebaseAuth.user ?: return null

        return try {
            // false reuses the cached ID token unless it has expired.
            val result =
                Tasks.await(
                    firebaseUser.getIdToken(false),
                )

            result.token
        } catch (e: Exception) {
            LogUtils.e(TAG, "error getting firebase id token", e)

            null
        }
    }

    override fun isLoggedIn(): Boolean {
        // Login state comes only from the stored lastUser, not from Firebase; every check also
        // sends an analytics event.
        val isLoggedIn = settings.lastUser != null
        analytics.logEvent(
            AnalyticEvents.UserLifecycleEvent(
                event = "checking_user_logged_in",
                properties =
                    mutableMapOf(
                        "is_logged_in" to isLoggedIn,
                    ),
            ),
        )

        return isLoggedIn
    }

    override fun login(user: User?, loginProviderType: LoginProviderType) {
        analytics.logEvent(AnalyticEvents.UserLifecycleEvent("logging_user_in"))
        settings.lastUser = user
        settings.loginProviderType = loginProviderType

        // A null user clears the analytics and crash reporter ids.
        analytics.userId = user?.id
        crashReporter.setUserData(user?.id, user?.name)
    }

    override fun logout(context: Context): Boolean {
        analytics.logEvent(AnalyticEvents.UserLifecycleEvent("logging_user_out"))
        return try {
            // Firebase sign-out runs first; if it throws, no local data is cleared and false is
            // returned.
            Tasks.await(firebaseAuth.signOut(context))
            clearDatabases()
            settings.lastUser = null
            settings.loginProviderType = null
            settings.clearTenant()
            // runBlocking holds the caller until both removals finish.
            runBlocking {
                derivedTraitManager.removeAllData()
                countryViewModel.removeAllCountries()
            }
            analytics.userId = null
            crashReporter.setUserData(null, null)
            true
        } catch (e: Exception) {
            analytics.logEvent(
                AnalyticEvents.ErrorEvent(
                    event = "failure_logging_out",
                    properties =
                        mutableMapOf(
                            "reason" to e,
                        ),
                ),
            )
            false
        }
    }

    override fun clearDatabases() {
        // inject is lazy, so AppDatabase is resolved only at .value.
        val appDb = KoinJavaComponent.inject<AppDatabase>(AppDatabase::class.java)
        try {
            (FieldTrialsApplication.getInstance() as FieldTrialsApplication).getDB().clearAll()
            appDb.value.clearAllTables()
        } catch (e: SQLException) {
            // Rethrown unchecked so callers need not handle SQLException.
            throw RuntimeException(e)
        }
    }

    companion object {
        private const val TAG = "Session"
    }
}
