package fieldtrials.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvania.fieldtrials.R

/**
 * The app bar of the main screen's destinations with a plain [title]: a back arrow when
 * [onNavigateBack] is given, and [actions] at the end (none by default).
 */
@Composable
fun EvriVelAppBar(
    title: String,
    onNavigateBack: (() -> Unit)? = null,
    actions: @Composable (RowScope.() -> Unit) = EvriVelAppBarSingletons.firstAppBarContent,
) {
    EvriVelAppBar(
        titleContent = { Text(title) },
        navigationIcon = onNavigateBack,
        actionButtons = actions,
    )
}

/**
 * The app bar with any [titleContent] on the primary colour: a back arrow that calls
 * [navigationIcon] when that is given, and [actionButtons] at the end (none by default).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EvriVelAppBar(
    titleContent: @Composable () -> Unit,
    navigationIcon: (() -> Unit)? = null,
    actionButtons: @Composable (RowScope.() -> Unit) = EvriVelAppBarSingletons.secondAppBarContent,
) {
    val colors = TopAppBarDefaults.topAppBarColors(
        containerColor = MaterialTheme.colorScheme.primary,
        titleContentColor = MaterialTheme.colorScheme.onPrimary,
        navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
        actionIconContentColor = MaterialTheme.colorScheme.onPrimary,
    )

    TopAppBar(title = titleContent, modifier = Modifier.shadow(
        5.dp, spotColor = Color.Black
    ), navigationIcon = {
        if (navigationIcon != null) {
            IconButton(onClick = navigationIcon) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.back),
                    tint = colors.navigationIconContentColor
                )
            }
        }
    }, actions = actionButtons, colors = colors
    )
}
