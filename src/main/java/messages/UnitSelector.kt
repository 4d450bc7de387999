package messages

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding

/**
 * Keeps a screen's bars clear of the system bars: the view with topViewId (the app bar) gets the
 * status bar height as extra top padding, the view with bottomViewId the navigation bar height as
 * extra bottom padding. Both are looked up under rootView; a missing view (or root) is left alone.
 */
object UnitSelector {

    @JvmStatic
    fun show(rootView: View?, topViewId: Int, bottomViewId: Int) {
        if (rootView == null) return
        val topView = rootView.findViewById<View>(topViewId)
        val bottomView = rootView.findViewById<View>(bottomViewId)
        // The padding the layout gave each view, so repeated inset passes don't add up.
        val topPadding = topView?.paddingTop ?: 0
        val bottomPadding = bottomView?.paddingBottom ?: 0
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            topView?.updatePadding(top = topPadding + bars.top)
            bottomView?.updatePadding(bottom = bottomPadding + bars.bottom)
            insets
        }
        ViewCompat.requestApplyInsets(rootView)
    }
}
