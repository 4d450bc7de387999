/*
 * Wraps screen content in a MaterialTheme and provides the given logger and string resolver to
 * every descendant through composition locals. The content is placed in a full-size Box that is
 * padded by the safe drawing insets, keeping it clear of system bars and cutouts.
 */
package app.ui.helpers

import analytics.tracking.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.core.MessageResolver
import app.ui.compose.Strings

@Composable
fun CompositionLocalAndThemeWrapper(
    appLogger: Logger,
    stringProvider: MessageResolver,
    centerContent: Boolean = false,
    content: @Composable () -> Unit
) {
    MaterialTheme {
        CompositionLocalProvider(
            LocalAppLogger provides appLogger,
            Strings.stringProvider provides stringProvider
        ) {
            // Background is applied before the inset padding, so with centerContent the surface
            // color also fills behind the system bars while the content is centered inside the
            // safe area. Otherwise the background is Color.Unspecified and the content sits at the
            // top start.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        if (centerContent) MaterialTheme.colorScheme.surface
                        else Color.Unspecified
                    )
                    .windowInsetsPadding(WindowInsets.safeDrawing),
                contentAlignment = if (centerContent) Alignment.Center else Alignment.TopStart
            ) {
                content()
            }
        }
    }
}
