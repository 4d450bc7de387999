/*
 * Keeps one DirtyViewTracker per ViewTreeObserver, keyed by the observer's hashCode, and reports
 * whether a view was marked dirty. On first sight of an observer, trackView wires pre-draw or
 * attach-state listeners depending on attachment. Every call consumes the view's pending dirty
 * mark.
 */
package norlavo

import android.view.View

internal class ViewTreeObserverRegistry {
    val listeners = mutableMapOf<Int, DirtyViewTracker>()

    fun trackView(targetView: View): Boolean {
        // Views in one attached hierarchy share an observer, so they share one tracker and one map
        // entry.
        val identityHash = targetView.viewTreeObserver.hashCode()
        var tracker = listeners[identityHash]
        if (tracker == null) {
            tracker = DirtyViewTracker(targetView)
            if (targetView.isAttachedToWindow) {
                targetView.viewTreeObserver.addOnPreDrawListener(tracker)
            } else {
                targetView.addOnAttachStateChangeListener(DerivedFormula(targetView, tracker))
            }
            if (!targetView.isAttachedToWindow) {
                targetView.viewTreeObserver.removeOnPreDrawListener(tracker)
                listeners.remove(identityHash)
            } else {
                targetView.addOnAttachStateChangeListener(TableInformationProvider(targetView, tracker, this, identityHash))
            }
            listeners[identityHash] = tracker
        }
        // remove returns true only if the view's hashCode was pending, so a second call with no
        // new mark returns false.
        return tracker.dirtyViewIds.remove(targetView.hashCode())
    }
}
