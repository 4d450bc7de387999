package com.belvania.fieldtrials.utils;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A view holder which has no methods. Useful for creating views which receive their content
 * from a different place than an adapter's onBindViewHolder().
 */
public class SingleViewHolder extends RecyclerView.ViewHolder {
    /**
     * Holds the view only; binding happens elsewhere.
     */
    public SingleViewHolder(View itemView) {
        super(itemView);
    }
}
