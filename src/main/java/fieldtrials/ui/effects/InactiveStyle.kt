package fieldtrials.ui.effects

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha

/**
 * Greys out a row that can't be used (a trial that is not active), with Material's disabled-content
 * alpha.
 */
fun Modifier.inactiveStyle(): Modifier = alpha(0.38f)
