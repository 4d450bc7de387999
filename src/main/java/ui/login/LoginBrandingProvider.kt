package ui.login

import androidx.compose.runtime.Composable

/** Draws the login screen's branding: the logo and the app description under it. */
interface LoginBrandingProvider {
    @Composable
    fun appDescription()

    @Composable
    fun logo()
}
