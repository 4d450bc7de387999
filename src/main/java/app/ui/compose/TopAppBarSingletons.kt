/*
 * Holds one shared empty actions lambda, used as the top bar's default.
 */
package app.ui.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object TopAppBarSingletons {
    val topAppBarLambda: @Composable RowScope.() -> Unit = { }
}
