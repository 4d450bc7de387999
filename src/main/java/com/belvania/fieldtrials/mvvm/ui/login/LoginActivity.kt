/*
 * Builds the login screen from the launch intent and from dependencies resolved through Koin. The
 * reauth_mode extra chooses which AuthFlowCallbacks handles the login result. The forced email,
 * notification tag and privacy policy address go into LoginArgs. These, with an AuthUiBridge bound
 * to this activity, parameterize the LoginViewModel. A matching deep link can switch that view
 * model into debug mode before the Compose tree, wrapped in theme and branding locals, is shown.
 */
package com.belvania.fieldtrials.mvvm.ui.login

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import app.ui.FinishActivityHandler
import app.ui.LoginBrandingContent
import app.ui.StartupNavigator
import app.core.MessageResolver
import app.ui.helpers.CompositionLocalAndThemeWrapper
import analytics.tracking.Logger
import login.AuthUiBridge
import login.AuthFlowCallbacks
import login.LoginViewModel
import metrics.Analytics
import com.belvania.fieldtrials.messaging.NotificationDataParserInterface
import org.koin.android.ext.android.get
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import screens.LocalLoginBranding
import ui.login.LoginScreen
import app.media.Settings
import app.signin.LoginArgs
import com.belvania.fieldtrials.activities.ChangeServerActivity

class LoginActivity : ComponentActivity() {

    private val appLogger by inject<Logger>()

    private val stringProvider by inject<MessageResolver>()
    private val settings by inject<Settings>()
    private val selectiveSyncEnabledStore by inject<Analytics>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra defaults to false, which selects StartupNavigator; only an explicit true
        // selects FinishActivityHandler.
        val isReauth = intent.getBooleanExtra("reauth_mode", false)
        val authCallbacks: AuthFlowCallbacks = if (isReauth) {
            FinishActivityHandler(this)
        } else {
            StartupNavigator(this, settings, selectiveSyncEnabledStore)
        }

        // Resolved from the root scope, parameterized with this activity
        val authUiBridge = getKoin().get<AuthUiBridge> { createActivityParams() }

        val notificationParser = get<NotificationDataParserInterface>()
        val forcedLoginEmail = intent.getStringExtra("force_login_email")
        val notification = notificationParser.parseNotificationIntent(intent)
        // Null whenever the parser returns no notification, so LoginArgs then carries no launch
        // tag.
        val launchTag = notification?.messageId

        val loginArgs = LoginArgs(
            forcedEmail = forcedLoginEmail,
            launchNotificationTag = launchTag,
            privacyPolicyUrl = PRIVACY_POLICY_URL
        )

        val loginBrandingContent = LoginBrandingContent(stringProvider)

        // Koin hands these three values to the LoginViewModel definition as positional parameters,
        // so their order here must stay in step with that definition.
        val loginViewModel = get<LoginViewModel> { createLoginParams(authUiBridge, authCallbacks, loginArgs) }
        // The deep link evrivel://enable-debug (or https://enable-debug) turns on debug mode.
        intent.data?.let { data ->
            if ((data.scheme.equals("evrivel", true) || data.scheme.equals("https", true)) &&
                data.host.equals("enable-debug", true)) {
                // Set after the view model is obtained and before setContent, so the first
                // composition already sees the flag. Scheme and host are compared ignoring case,
                // and a null scheme or host never matches.
                loginViewModel.debugModeEnabled = true
            }
        }

        setContent {
            renderLoginScreen(loginBrandingContent, loginViewModel)
        }
    }

    /**
     * The same activity fills both parameters of the AuthUiBridge definition.
     */
    private fun createActivityParams() = parametersOf(this, this)
    private fun createLoginParams(authUiBridge: AuthUiBridge, authCallbacks: AuthFlowCallbacks, loginArgs: LoginArgs) = parametersOf(authUiBridge, authCallbacks, loginArgs)

    @Composable
    private fun renderLoginScreen(loginBrandingContent: LoginBrandingContent, loginViewModel: LoginViewModel) {
        // The outer wrapper supplies the logger and string provider along with the theme. Branding
        // is provided inside it, so LoginScreen sees both.
        CompositionLocalAndThemeWrapper(appLogger, stringProvider) {
            renderLoginContent(loginBrandingContent, loginViewModel)
        }
    }

    @Composable
    private fun renderLoginContent(loginBrandingContent: LoginBrandingContent, loginViewModel: LoginViewModel) {
        CompositionLocalProvider(LocalLoginBranding provides loginBrandingContent) {
            renderLoginForm(loginViewModel)
        }
    }

    @Composable
    private fun renderLoginForm(loginViewModel: LoginViewModel) {
        // Opens ChangeServerActivity on top without finishing this activity, so going back returns
        // to the login screen.
        LoginScreen(viewModel = loginViewModel, onChangeServer = { startActivity(Intent(this, ChangeServerActivity::class.java)) })
    }

    companion object {
        /**
         * Passed to the view model through LoginArgs.privacyPolicyUrl.
         */
        private const val PRIVACY_POLICY_URL = "https://www.appvendor.example/privacy-policy/"
    }
}
