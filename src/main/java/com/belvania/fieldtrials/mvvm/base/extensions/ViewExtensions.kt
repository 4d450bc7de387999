/*
 * Shows a view, or sets it to GONE so it takes no layout space.
 */
package com.belvania.fieldtrials.mvvm.base.extensions

import android.view.View

fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}
