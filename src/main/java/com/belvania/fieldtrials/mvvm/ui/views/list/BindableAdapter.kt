/*
 * Shows ListItemData rows in a RecyclerView, inflating each with data binding. getItemViewType
 * records each type's layout before RecyclerView asks for a holder of that type, and updateItems
 * diffs old against new lists.
 */
package com.belvania.fieldtrials.mvvm.ui.views.list

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

class BindableAdapter : RecyclerView.Adapter<BindableViewHolder>() {

    var itemViewModels: List<ListItemData> = emptyList()
    /**
     * Filled lazily by getItemViewType; the first item seen of a view type fixes the layout for
     * every later item of that type.
     */
    private val viewTypeToLayoutId = mutableMapOf<Int, Int>()

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int
                                    ): BindableViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // The layout lookup depends on getItemViewType having already recorded this view type.
        val binding = DataBindingUtil.inflate<ViewDataBinding>(layoutInflater, viewTypeToLayoutId[viewType] ?: 0, parent, false)
        return BindableViewHolder(binding)
    }

    override fun getItemViewType(position: Int): Int {
        val listItemData = itemViewModels[position]
        if (viewTypeToLayoutId.containsKey(listItemData.viewType).not()) {
            viewTypeToLayoutId[listItemData.viewType] = listItemData.layoutId
        }
        return listItemData.viewType
    }

    override fun getItemCount(): Int {
        return itemViewModels.size
    }

    override fun onBindViewHolder(holder: BindableViewHolder,
                                  position: Int) {
        val itemViewModel = itemViewModels[position]
        holder.bind(itemViewModel)
    }

    fun updateItems(items: List<ListItemData>?) {
        // A null list counts as empty, so every row is removed.
        val itemList = items ?: emptyList()
        val diffResult = DiffUtil.calculateDiff(BindableDiffCallback(itemViewModels, itemList))
        diffResult.dispatchUpdatesTo(this)
        itemViewModels = itemList
    }
}
