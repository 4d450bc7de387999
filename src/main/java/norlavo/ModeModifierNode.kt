/*
 * A Compose modifier node whose constructor takes a mode string but does not store it.
 */
package norlavo

import androidx.compose.ui.Modifier

internal class ModeModifierNode(mode: String) : Modifier.Node()
