/*
 * Extends the app-compat spinner so a layout can bind its options through the "data" attribute.
 * The binding adapter creates an ArrayAdapter on first use. On each bind it then refills that
 * adapter, selects the first option marked selected, and swaps in a listener that passes the
 * picked option to the bound callback. Row and drop-down views grey out a placeholder shown first.
 */
package com.belvania.fieldtrials.mvvm.ui.views.spinner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat
import androidx.databinding.BindingAdapter

import com.belvania.fieldtrials.R

/**
 * A extension of the spinner element meant to be data binding friendly
 */
class BindableSpinner : AppCompatSpinner {

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    /**
     * Null until the first bind builds it; later binds reuse and refill the same instance.
     */
    private var adapter: ArrayAdapter<BindableSpinnerOption>? = null

    private fun initAdapter() {
        // Rows show each option's toString, which is its name.
        this.adapter = object : ArrayAdapter<BindableSpinnerOption>(context, android.R.layout.simple_spinner_item) {
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                return super.getDropDownView(position, convertView, parent).prepareView(position)
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                return super.getView(position, convertView, parent).prepareView(position)
            }

            // The "select" placeholder in the first position is shown greyed out
            private fun View.prepareView(position: Int): View {
                // Both simple spinner layouts are plain TextViews, so the cast holds for them.
                val textView: TextView = this as TextView
                if (position == 0 && textView.text == context.getString(R.string.select)) {
                    textView.setTextColor(ContextCompat.getColor(context, R.color.grey_400))
                } else {
                    // Set on every call because a recycled view may still carry the grey colour.
                    textView.setTextColor(ContextCompat.getColor(context, R.color.grey_800))
                }
                return this
            }
        }

        adapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        this.setAdapter(adapter)
    }

    companion object {
        @BindingAdapter("data")
        @JvmStatic
        fun BindableSpinner.bindData(data: BindableSpinnerData?) {
            if (this.adapter == null) {
                this.initAdapter()
            }
            val options = data?.options
            this.adapter?.clear()
            // Null data empties the spinner rather than keeping the old options.
            this.adapter?.addAll(options ?: emptyList())
            val indexToSelect = options?.indexOfFirst { option ->
                option.selected
            } ?: -1
            // With options Select, A (selected), B, indexOfFirst gives 1; if none is selected it
            // gives -1 and max falls back to 0.
            this.setSelection(Math.max(0, indexToSelect), false)
            this.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // position indexes the list captured from this bind, which is the same list the
                    // adapter was filled with.
                    data?.listener?.invoke(options?.get(position))
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }
        }
    }
}
