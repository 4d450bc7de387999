/*
 * Builds a dialog body for an EditText and hands it to the builder, returned for chaining. The
 * field sits in a FrameLayout that has margins, nested in a second FrameLayout.
 */
package com.belvania.fieldtrials.mvvm.base.extensions

import android.content.res.Resources
import android.widget.EditText
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog

/**
 * Treats the value as dp, scales it by the system display density and truncates; 8f at density 2.0
 * gives 16.
 */
fun Float.getToPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()

fun AlertDialog.Builder.setEditText(editText: EditText): AlertDialog.Builder {
    val container = FrameLayout(context)
    container.addView(editText)
    val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
    )
    val dialogMargin = 16f
    // Half of 16 gives 8, which is converted to pixels.
    params.topMargin = (dialogMargin / 2).getToPx()
    params.leftMargin = (dialogMargin * 3).toInt()
    params.rightMargin = (dialogMargin * 3).toInt()
    container.layoutParams = params
    // The margins set on the container are applied inside this outer FrameLayout, which becomes
    // the dialog view.
    val marginParent = FrameLayout(context)
    marginParent.addView(container)
    this.setView(marginParent)
    return this
}
