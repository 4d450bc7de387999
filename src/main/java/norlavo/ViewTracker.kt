/*
 * Holds per-view tracking state: the listeners attached to each tracked view, buffered touch
 * events and the details of the last touch. removeViewListeners detaches a view's pre-draw,
 * global-layout and window touch listeners, then drops the view from both collections.
 */
package norlavo

import android.graphics.Point
import android.view.View
import windows.ViewTreeListeners

internal class ViewTracker {
    @Volatile
    var active: Boolean = false
    val viewListeners = HashMap<View, WindowListeners>()
    val trackedViews = ArrayList<View>()

    var touchEvents = ArrayList<TouchEventData>()

    var lastTouchTime: Long? = null
    var lastTouchPoint: Point? = null
    var gestureState: GestureState? = null

    fun removeViewListeners(view: View) {
        trackedViews.remove(view)
        viewListeners[view]?.let {
            view.viewTreeObserver.removeOnPreDrawListener(it.preDrawListener)
            view.viewTreeObserver.removeOnGlobalLayoutListener(it.globalLayoutListener)
            ViewTreeListeners.listenersFor(it.window).remove(it.touchListener)
            viewListeners.remove(view)
        }
    }
}
