/*
 * Draws the app's top bar with the given title, a shadow and the primary color scheme. A back
 * arrow appears only when onNavigateBack is supplied, and clicking it calls that callback; its
 * content description comes from the current string provider. Actions default to the shared empty
 * lambda, so the bar shows no actions unless a caller passes some.
 */
package app.ui.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import app.core.MessageKey
import app.core.format
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.ui.graphics.Color

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EvriVelTopAppBar(
    title: String,
    onNavigateBack: (() -> Unit)? = null,
    actions: @Composable (RowScope.() -> Unit) = TopAppBarSingletons.topAppBarLambda,
) {
    val messages = Strings.stringProvider.current
    val colors = TopAppBarDefaults.topAppBarColors(
        containerColor = MaterialTheme.colorScheme.primary,
        titleContentColor = MaterialTheme.colorScheme.onPrimary
    )

    TopAppBar(title = {
        Text(title)
    }, modifier = Modifier.shadow(
        5.dp, spotColor = Color.Black
    ), navigationIcon = {
        if (onNavigateBack != null) {
            IconButton(onClick = onNavigateBack) {
                // The tint comes from the same colors object that is passed to TopAppBar, so the
                // arrow matches the bar's other colors.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = messages.format(
                        MessageKey.NAVIGATE_BACK
                    ), tint = colors.navigationIconContentColor
                )
            }
        }
    }, actions = actions, colors = colors
    )
}
