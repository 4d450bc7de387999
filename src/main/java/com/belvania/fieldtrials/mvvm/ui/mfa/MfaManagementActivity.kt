package com.belvania.fieldtrials.mvvm.ui.mfa

import analytics.tracking.Logger
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.core.MessageResolver
import app.media.PreferenceSettings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.mfa.MfaEnrollmentViewModel
import app.mfa.MfaManagementViewModel
import app.ui.helpers.CompositionLocalAndThemeWrapper
import com.belvania.fieldtrials.mvvm.ui.login.LoginActivity
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject
import totp.verification.MfaManagementScreen
import totp.verification.TotpEnrollmentScreen

/**
 * Hosts [MfaManagementScreen], where a password account lists, adds ([TotpEnrollmentScreen]) and
 * removes its two-factor factors. Opened from the settings screen.
 */
class MfaManagementActivity : ComponentActivity() {

    private val logger by inject<Logger>()
    private val stringProvider by inject<MessageResolver>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created outside setContent, so recomposition keeps the same view model.
        val viewModel = get<MfaManagementViewModel>()

        setContent {
            CompositionLocalAndThemeWrapper(logger, stringProvider) {
                // "Add authentication method" shows the enrollment step; once enrolled, the list is loaded again.
                var enrolling by remember { mutableStateOf(false) }
                if (enrolling) {
                    val enrollmentViewModel = remember { get<MfaEnrollmentViewModel>() }
                    TotpEnrollmentScreen(
                        viewModel = enrollmentViewModel,
                        onEnrolled = { enrolling = false; viewModel.loadFactors() },
                        onReauthClick = { startActivity(reauthIntent()) },
                        onBackClick = { enrolling = false }
                    )
                } else {
                    MfaManagementScreen(
                        viewModel = viewModel,
                        onAddFactor = { enrolling = true },
                        onReauthClick = { startActivity(reauthIntent()) },
                        onBackClick = { finish() }
                    )
                }
            }
        }
    }

    /**
     * The login screen in re-authentication mode, given the signed-in user's e-mail as the sync screen's log-in
     * gives it, asks for the sign-in again and returns here once the user signed in again.
     */
    private fun reauthIntent(): Intent =
        Intent(this, LoginActivity::class.java).putExtra("reauth_mode", true)
            .putExtra("force_login_email", PreferenceSettings.getInstance().lastUser?.email)

    companion object {
        fun newIntent(context: Context): Intent = Intent(context, MfaManagementActivity::class.java)
    }
}
