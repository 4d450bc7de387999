package com.belvania.fieldtrials.mvvm.ui.mfa

import analytics.tracking.Logger
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.core.MessageResolver
import app.mfa.MfaManagementViewModel
import app.ui.helpers.CompositionLocalAndThemeWrapper
import com.belvania.fieldtrials.mvvm.ui.login.LoginActivity
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject
import totp.verification.MfaManagementScreen

/**
 * Hosts [MfaManagementScreen], where a password account lists and removes its two-factor
 * factors. Opened from the settings screen.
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
                MfaManagementScreen(
                    viewModel = viewModel,
                    // The app has no enrollment screen to open.
                    onAddFactor = {},
                    onReauthClick = { startActivity(reauthIntent()) },
                    onBackClick = { finish() }
                )
            }
        }
    }

    /** The login screen in re-authentication mode returns here once the user signed in again. */
    private fun reauthIntent(): Intent =
        Intent(this, LoginActivity::class.java).putExtra("reauth_mode", true)

    companion object {
        fun newIntent(context: Context): Intent = Intent(context, MfaManagementActivity::class.java)
    }
}
