/*
 * Draws an app bar with a back action and a reset button whose content comes from a shared lambda.
 */
package app.filter.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import fieldtrials.ui.components.EvriVelAppBar

@Composable
fun FilterTopBar(
    title: String,
    enabled: Boolean,
    onGoBack: () -> Unit,
    onReset: () -> Unit
) {
    EvriVelAppBar(
        title = title,
        onNavigateBack = onGoBack
    ) {
        // Setting enabled to false blocks onReset, while back navigation is unaffected.
        TextButton(
            onClick = onReset,
            enabled = enabled,
            content = FilterTopBarComposableSingletons.resetButtonContent
        )
    }
}
