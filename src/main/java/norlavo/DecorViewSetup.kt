/*
 * Serves as a (View) -> Unit callback that passes the given decor view, together with the window
 * fixed at construction, to recorder.a.
 */
package norlavo

import android.view.View
import android.view.Window
import com.amplitude.android.norlavo.a_2

internal class DecorViewSetup(
    private val recorder: a_2,
    private val window: Window,
) : (View) -> Unit {
    override fun invoke(decorView: View) {
        recorder.a(decorView, window)
    }
}
