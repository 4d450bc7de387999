/*
 * Compares two ListItemData lists for DiffUtil: rows match by id and rebind only when equals
 * reports changed contents.
 */
package com.belvania.fieldtrials.mvvm.ui.views.list

import androidx.recyclerview.widget.DiffUtil

class BindableDiffCallback(private val old: List<ListItemData>,
                           private val new: List<ListItemData>
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return old.size
    }

    override fun getNewListSize(): Int {
        return new.size
    }

    override fun areItemsTheSame(oldItemPosition: Int,
                                 newItemPosition: Int
    ): Boolean {
        return old[oldItemPosition].id == new[newItemPosition].id
    }

    override fun areContentsTheSame(oldItemPosition: Int,
                                    newItemPosition: Int
    ): Boolean {
        // Uses each item type's own equals; under default identity equals, a rebuilt item with
        // equal data still counts as changed.
        return old[oldItemPosition].equals(new[newItemPosition])
    }
}
