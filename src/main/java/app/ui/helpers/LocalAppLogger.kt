package app.ui.helpers

import analytics.tracking.Logger
import androidx.compose.runtime.staticCompositionLocalOf

/** The app's Logger for composables; CompositionLocalAndThemeWrapper provides it. */
val LocalAppLogger = staticCompositionLocalOf<Logger> {
    error("No Logger provided")
}
