/*
 * Extension that appends a ModifierElement to any modifier chain.
 */
package app.messages.android

import androidx.compose.ui.Modifier

fun Modifier.applyDefaultModifier(): Modifier {
  return this then ModifierElement()
}
