/*
 * Manages the signed-in user's session and per-tenant sync state held in Settings, and wipes them
 * on logout or tenant change. logIn maps the sign-in provider to an AuthProvider and ensures a
 * user row exists in a DAO resolved from Koin. saveUserSession then stores the user and provider
 * and tags analytics and crash reports with the user id. logOut signs out of the backend before
 * clearing databases, the stored user and tenant data. changeTenant clears databases while
 * preserving tenant data and resets only tenant settings. Failures in both are reported as error
 * events and returned as false.
 */
package auth

import app.models.UserModel
import analytics.AnalyticEvent
import analytics.AnalyticsEventSink
import android.content.Context
import login.AuthBackend
import login.SessionHandler
import app.database3.DatabaseClearer
import app.crashreport.ErrorReporter
import java.sql.SQLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import app.messages.android.Logger
import app.signin.LoginProvider
import org.koin.java.KoinJavaComponent.inject
import auth2.AuthProvider
import com.belvania.fieldtrials.backend.db.dao.UserDaoInterface
import app.media.Settings
import metrics.Analytics

class AuthManager(
    private val authBackend: AuthBackend,
    private val settings: Settings,
    private val analytics: AnalyticsEventSink,
    private val crashReporter: ErrorReporter,
    private val selectiveSyncEnabledStore: Analytics,
) : AuthOperations, SessionHandler {
    /**
     * Exceptions from Settings or the store are not caught here; both callers run this inside a
     * try, so a failure there becomes a false result.
     */
    private fun clearTenantData() {
        analytics.trackEvent(
            AnalyticEvent.LifecycleEvent("clearing_tenant_data"),
        )
        settings.lastTenantSlug = null
        settings.syncLastSuccessful = null
        settings.syncLastAttempt = null
        settings.syncLastUploadOnlyAttempt = null
        settings.syncLastUploadOnlySuccessful = null
        settings.isSyncInitialCompleted = false
        settings.setMaxPictureSpace(0)
        selectiveSyncEnabledStore.save(false)
        analytics.trackEvent(
            AnalyticEvent.LifecycleEvent("tenant_data_cleared"),
        )
    }

    override fun logOut(context: Context): Boolean {
        analytics.trackEvent(
            AnalyticEvent.LifecycleEvent("logging_user_out"),
        )
        // If signOut throws, nothing local is cleared and false is returned. If clearing fails
        // later, lastUser may still be set, so isLoggedIn can stay true.
        return try {
            // Without a dispatcher this blocks the calling thread until the backend sign-out
            // finishes.
            runBlocking {
                authBackend.signOut()
            }
            // Passing false means the clearer is not asked to preserve tenant data.
            clearDatabases(false)
            settings.lastUser = null
            settings.loginProviderType = null
            clearTenantData()
            analytics.setUserId(null)
            crashReporter.setUser(null, null)
            true
        } catch (e: Exception) {
            analytics.trackEvent(
                AnalyticEvent.ErrorEvent("failure_logging_out", mutableMapOf("reason" to e)),
            )
            false
        }
    }

    override fun changeTenant(): Boolean {
        analytics.trackEvent(
            AnalyticEvent.LifecycleEvent("changing_tenant"),
        )
        // lastUser and the provider type are left untouched, so the user stays logged in across a
        // tenant change.
        return try {
            clearDatabases(true)
            clearTenantData()
            true
        } catch (e: Exception) {
            analytics.trackEvent(
                AnalyticEvent.ErrorEvent("error_changing_tenant", mutableMapOf("reason" to e)),
            )
            false
        }
    }

    override fun getFirebaseIdToken(): String? =
        try {
            // Blocks the caller while the token is fetched on the IO dispatcher. Any exception is
            // logged and turned into null, so callers cannot tell a failure from an absent token.
            runBlocking(Dispatchers.IO) {
                authBackend.getIdToken(false)
            }
        } catch (e: Exception) {
            Logger.error(TAG, "error getting firebase id token", e)
            null
        }

    override fun isLoggedIn(): Boolean {
        // Login state comes only from Settings, not from the backend, so it survives tenant
        // changes and process restarts.
        val isLoggedIn = settings.lastUser != null
        analytics.trackEvent(
            AnalyticEvent.LifecycleEvent(
                "checking_user_logged_in",
                parameters = mutableMapOf("is_logged_in" to isLoggedIn),
            ),
        )
        return isLoggedIn
    }

    override fun logIn(
        user: UserModel,
        loginProvider: LoginProvider,
    ) {
        // This when is an expression without else, so a new LoginProvider value will not compile
        // until it gets a branch here.
        val loginProviderType =
            when (loginProvider) {
                LoginProvider.GOOGLE -> AuthProvider.GOOGLE
                LoginProvider.APPLE -> AuthProvider.APPLE
                LoginProvider.MICROSOFT -> AuthProvider.MICROSOFT
                LoginProvider.PASSWORD -> AuthProvider.PASSWORD
            }
        // The v1 store's row of the user, whom the facts entered and synced there name (getCurrentUser).
        val userDao: UserDaoInterface by inject(UserDaoInterface::class.java)
        // Runs before the session is saved, so if the row cannot be created, no user is recorded
        // as logged in.
        userDao.createIfNotExists(user.id, user.email, user.name)
        saveUserSession(user, loginProviderType)
    }

    /**
     * Only SQLException is caught; it is reported and rethrown wrapped in RuntimeException, which
     * logOut and changeTenant catch and turn into false.
     */
    fun clearDatabases(preserveTenantData: Boolean) {
        val clearer: DatabaseClearer by inject(DatabaseClearer::class.java)
        try {
            clearer.clearAll(preserveTenantData)
            analytics.trackEvent(
                AnalyticEvent.LifecycleEvent("databases_cleared"),
            )
        } catch (e: SQLException) {
            analytics.trackEvent(
                AnalyticEvent.ErrorEvent(
                    "error_clearing_databases",
                    mutableMapOf("reason" to e),
                ),
            )
            throw RuntimeException(e)
        }
    }

    fun saveUserSession(
        user: UserModel?,
        loginProviderType: AuthProvider,
    ) {
        analytics.trackEvent(
            AnalyticEvent.LifecycleEvent("logging_user_in"),
        )
        // A null user stores the provider type but leaves isLoggedIn false and clears the
        // analytics and crash-report user.
        settings.lastUser = user
        settings.loginProviderType = loginProviderType
        analytics.setUserId(user?.id ?: null)
        crashReporter.setUser(user?.id ?: null, user?.name)
    }

    companion object {
        private val TAG = AuthManager::class.java.simpleName
    }
}
