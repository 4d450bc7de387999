/*
 * Checks whether a view's tag is a String equal to the given tag, ignoring case; null or
 * non-string tags give false.
 */
package norlavo

import android.view.View

internal object ViewTags {
    fun matchesTag(view: View, tag: String): Boolean {
        val viewTag = view.tag as? String
        return viewTag?.equals(tag, ignoreCase = true) ?: false
    }
}
