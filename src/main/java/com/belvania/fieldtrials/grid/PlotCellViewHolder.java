/*
 * Holds a grid cell's title and subtitle views, looked up once when the holder is made so that
 * each bind in PlotCellAdapter reuses them.
 */
package com.belvania.fieldtrials.grid;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;

class PlotCellViewHolder extends RecyclerView.ViewHolder {
    final TextView valueText;
    final TextView subtitleText;

    PlotCellViewHolder(View itemView) {
        super(itemView);
        this.valueText = itemView.findViewById(R.id.title_text);
        this.subtitleText = itemView.findViewById(R.id.subtitle_text);
    }
}
