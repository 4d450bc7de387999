/*
 * Before each draw pass, collects the hash codes of all dirty views under a weakly held root, then
 * lets the draw proceed.
 */
package norlavo

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.view.children
import java.lang.ref.WeakReference

internal class DirtyViewTracker(rootView: View) : ViewTreeObserver.OnPreDrawListener {
    /**
     * Weak so the tracker never keeps the root alive; once the root is collected, onPreDraw only
     * clears the set.
     */
    val rootViewRef = WeakReference(rootView)
    val dirtyViewIds = mutableSetOf<Int>()

    fun markDirtyViews(view: View) {
        if (view.isDirty) {
            dirtyViewIds.add(view.hashCode())
        }
        if (view is ViewGroup) {
            view.children.forEach { markDirtyViews(it) }
        }
    }

    override fun onPreDraw(): Boolean {
        dirtyViewIds.clear()
        rootViewRef.get()?.let { markDirtyViews(it) }
        return true
    }
}
