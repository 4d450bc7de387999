/*
 * Extension helpers that bind optional callbacks to an AppCompat Toolbar, where null removes the
 * icon or listener, and that map a boolean to VISIBLE or GONE.
 */
@file:JvmName("ToolbarExtensionsKt")

package app.ui.toolbar

import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.belvania.fieldtrials.R

public fun Toolbar.setNavigationAction(action: (() -> Unit)?) {
  if(action != null) {
    setNavigationIcon(R.drawable.ic_arrow_left_black_24dp)
  } else {
    setNavigationIcon(null)
  }

  // The listener is set even for a null action, and a click then does nothing.
  setNavigationOnClickListener { action?.invoke() }
}

public fun Toolbar.setMenuItemClickHandler(handler: ((MenuItem) -> Boolean)?) {
  if(handler != null) {
    setOnMenuItemClickListener({ item ->
      handler.invoke(item)
    })
  } else {
    setOnMenuItemClickListener(null)
  }
}

public fun Toolbar.setTitleResource(resId: Int?) {
  // A null resId leaves the current title unchanged.
  if(resId != null) {
    setTitle(resId)
  }
}

public fun View.setVisible(visible: Boolean) {
  setVisibility(if(visible) View.VISIBLE else View.GONE)
}
