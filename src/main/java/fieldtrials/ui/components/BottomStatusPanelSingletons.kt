/*
 * Keeps composable lambdas as object properties, so each is created once and the same instance is
 * returned on every access.
 */
package fieldtrials.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import java.util.Locale
import com.belvania.fieldtrials.R

object BottomStatusPanelSingletons {
    /**
     * Locale.ROOT keeps the uppercase result the same whatever the device locale.
     */
    val firstButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.status_panel_sync).uppercase(Locale.ROOT))
    }

    val secondButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.status_panel_upgrade).uppercase(Locale.ROOT))
    }

    /**
     * Both handlers do nothing, so clicking the status panel or the banner's retry has no effect.
     */
    private val onStatusClick = {}
    private val onStatusRetry = {}
    val syncStatusContent: @Composable () -> Unit = {
        BottomStatusPanel("Last sync: 1 min ago", { onStatusClick() })
        AppUpdateBanner({ onStatusRetry() })
    }
}
