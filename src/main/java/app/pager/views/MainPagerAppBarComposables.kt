/*
 * Holds two composable lambdas for the main pager's app bar. One shows a localized label in white
 * at 80% opacity. The other renders the map string, uppercased, in the theme's primary color
 * inside a text button's row.
 */
package app.pager.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.belvania.fieldtrials.R

object MainPagerAppBarComposables {
    /**
     * The lambda is stored once, but stringResource runs on each composition, so a changed locale
     * shows up on the next recomposition.
     */
    val appBarIconLambda: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.appbar_text),
            color = Color.White.copy(alpha = 0.8f),
        )
    }

    // Content of the app bar's text button
    val textButtonLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.map).uppercase(),
            color = MaterialTheme.colorScheme.primary
        )
    }
}
