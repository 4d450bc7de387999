/*
 * Bundles the pre-draw, global layout and touch listeners together with their window, so they can
 * be kept and handled as one unit.
 */
package norlavo

import android.view.ViewTreeObserver
import android.view.Window

internal class WindowListeners(
    val preDrawListener: ViewTreeObserver.OnPreDrawListener,
    val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener,
    val touchListener: TouchListener,
    val window: Window,
)
