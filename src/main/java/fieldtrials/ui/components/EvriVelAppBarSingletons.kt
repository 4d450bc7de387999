/*
 * Supplies two empty RowScope composable slots, each created once, that render nothing wherever
 * they are used.
 */
package fieldtrials.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object EvriVelAppBarSingletons {
    val firstAppBarContent: @Composable (RowScope.() -> Unit) = {
    }

    val secondAppBarContent: @Composable (RowScope.() -> Unit) = {
    }
}
