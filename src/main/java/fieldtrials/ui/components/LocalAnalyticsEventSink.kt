package fieldtrials.ui.components

import analytics.AnalyticsEventSink
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The analytics sink for Compose screens; the main activity provides it. Reading it with none
 * provided throws.
 */
val LocalAnalyticsEventSink = staticCompositionLocalOf<AnalyticsEventSink> {
    error("No AnalyticsEventSink provided")
}
