/*
 * Keeps composable lambdas in one object so the same instances are reused, and renders the top bar
 * in its enabled and disabled states side by side.
 */
package app.filter.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvania.fieldtrials.R

internal object FilterTopBarComposableSingletons {

    /**
     * FilterTopBar passes this as the TextButton content, so every bar shares the reset label with
     * 8 dp padding.
     */
    val resetButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.quick_trial_reset),
            modifier = Modifier.padding(8.dp)
        )
    }

    @Composable
    fun resetButtonsContent() {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Callbacks are empty, so tapping does nothing.
            FilterTopBar(
                title = "Reset enabled",
                enabled = true,
                onGoBack = {},
                onReset = {}
            )

            FilterTopBar(
                title = "Reset disabled",
                enabled = false,
                onGoBack = {},
                onReset = {}
            )
        }
    }
}
