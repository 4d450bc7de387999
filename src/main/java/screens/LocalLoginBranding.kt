package screens

import androidx.compose.runtime.staticCompositionLocalOf
import ui.login.LoginBrandingProvider

/** The branding the login screen draws; LoginActivity provides it. */
val LocalLoginBranding = staticCompositionLocalOf<LoginBrandingProvider> {
    error("No LoginBrandingProvider provided")
}
