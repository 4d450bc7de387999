/*
 * Pairs a ModifierData with its draw modifier node, which may be null.
 */
package norlavo

import androidx.compose.ui.node.DrawModifierNode

data class ModifierNodeData(
    val modifierData: ModifierData,
    val drawModifierNode: DrawModifierNode?,
)
