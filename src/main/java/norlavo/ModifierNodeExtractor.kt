/*
 * Reads a linked Modifier.Node from the given node through a reflected field, and returns null
 * when the field is absent, the value is not a node, or the read throws.
 */
package norlavo

import androidx.compose.ui.Modifier

internal object ModifierNodeExtractor : (Modifier.Node) -> Modifier.Node? {
    override fun invoke(modifierNode: Modifier.Node): Modifier.Node? {
        return runCatching {
            ModifierChainFields.nodeField.value?.get(modifierNode) as? Modifier.Node
        }.getOrNull()
    }
}
