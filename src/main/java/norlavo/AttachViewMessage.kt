/*
 * Builds a log line naming a view and whether it is visible; INVISIBLE and GONE both print false.
 */
package norlavo

import android.view.View

internal class AttachViewMessage(
    private val view: View,
) : () -> String {
    override fun invoke(): String {
        val isVisible = view.visibility == View.VISIBLE
        return "[attachToView] view=$view. Visible: $isVisible"
    }
}
