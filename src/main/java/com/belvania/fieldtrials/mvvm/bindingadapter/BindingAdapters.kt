/*
 * Data binding adapters that map layout attributes onto views. They cover visibility, RecyclerView
 * items through a BindableAdapter, toolbar menus, menu clicks and back navigation, the trial sync
 * icon and clickable link text.
 */
package com.belvania.fieldtrials.mvvm.bindingadapter

import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.databinding.BindingAdapter
import androidx.recyclerview.widget.RecyclerView

import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.mvvm.ui.views.list.BindableAdapter
import com.belvania.fieldtrials.mvvm.ui.views.list.ListItemData

@BindingAdapter("android:visibility")
fun View.bindVisibility(isVisible: Boolean) {
    visibility = if (isVisible) View.VISIBLE else View.GONE
}

@BindingAdapter("itemViewModels")
fun RecyclerView.bindItemViewModels(itemViewModels: List<ListItemData>?) {
    // An existing BindableAdapter is reused so that a rebinding only pushes new items. Otherwise a
    // new adapter is created and installed.
    val bindableAdapter = if (adapter != null && adapter is BindableAdapter)
        adapter as BindableAdapter
    else
        BindableAdapter().also { adapter = it }
    bindableAdapter.updateItems(itemViewModels)
}

@BindingAdapter("menuLayout")
fun Toolbar.bindMenuLayout(resId: Int?) {
    resId?.let { inflateMenu(it) }
}

@BindingAdapter("menuClickListener")
fun Toolbar.bindMenuClickListener(listener: ((MenuItem) -> Boolean)?) {
    // A null listener clears the previous one so that a handler from an earlier binding stops
    // firing.
    listener?.let { setOnMenuItemClickListener { listener(it) } }
        ?: setOnMenuItemClickListener(null)
}

@BindingAdapter("backNavigation")
fun Toolbar.bindBackNavigation(listener: (() -> Unit)?) {
    listener?.let { setNavigationIcon(R.drawable.ic_arrow_back_white_24dp) }
        ?: setNavigationIcon(null)
    // This listener is set in every case. When the listener is null, a tap does nothing.
    setNavigationOnClickListener { listener?.invoke() }
}

@BindingAdapter("trialSyncEnabledImage")
fun ImageView.bindTrialSyncEnabledImage(enabled: Boolean) {
    if (enabled)
        setImageResource(R.drawable.outline_sync_24)
    else
        setImageResource(R.drawable.outline_sync_disabled_24)
}

@BindingAdapter("android:linkableText")
fun TextView.bindLinkableText(charSequence: CharSequence) {
    this.text = charSequence
    // Without LinkMovementMethod, link spans in the text would show but would not respond to taps.
    movementMethod = LinkMovementMethod.getInstance()
}
