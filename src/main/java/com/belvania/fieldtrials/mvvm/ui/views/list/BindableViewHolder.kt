package com.belvania.fieldtrials.mvvm.ui.views.list

import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

/**
 * A row of BindableAdapter: its binding gets the row's ListItemData as the layout's itemData
 * variable (binding-resource id 2 in the item bindings, e.g. ItemViewTriallistByTrialBindingImpl).
 */
class BindableViewHolder(private val binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root) {

    fun bind(itemData: ListItemData) {
        binding.setVariable(ITEM_DATA, itemData)
        binding.executePendingBindings()
    }

    private companion object {
        const val ITEM_DATA = 2
    }
}
