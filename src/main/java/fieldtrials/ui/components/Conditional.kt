package fieldtrials.ui.components

import androidx.compose.ui.Modifier

/**
 * Chains the modifier that [modifier] builds only when [condition] holds; otherwise this modifier
 * stays as it is.
 */
fun Modifier.conditional(condition: Boolean, modifier: Modifier.() -> Modifier): Modifier =
    if (condition) then(Modifier.modifier()) else this
