/*
 * Holds a button's title, click action, colour resource and enabled and visible flags, plus a
 * data-binding adapter that copies them onto an AppCompatButton when a layout sets its data
 * attribute.
 */
package com.belvania.fieldtrials.mvvm.ui.views.button

import android.view.View
import androidx.annotation.ColorRes
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.databinding.BindingAdapter
import com.belvania.fieldtrials.R

class AppCompatButtonData(val title: String, val clickListener: () -> Unit, @ColorRes val backgroundColor: Int = R.color.accent, val enabled: Boolean = true, val visible: Boolean = true) {

    companion object {

        @BindingAdapter("data")
        @JvmStatic
        fun AppCompatButton.bindData(data: AppCompatButtonData?) {
            // A null value leaves the button unchanged.
            if (data == null) return
            text = data.title
            setOnClickListener { data.clickListener() }
            // backgroundColor is a colour resource id, so it is resolved to an actual colour
            // through the view's context.
            setBackgroundColor(ContextCompat.getColor(context, data.backgroundColor))
            isEnabled = data.enabled
            // Hidden buttons use GONE and take no layout space.
            visibility = if (data.visible) View.VISIBLE else View.GONE
        }
    }
}
