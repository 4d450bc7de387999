/*
 * Shows one site's grid of plots as a flat RecyclerView list and maps each adapter position back
 * to a range and column of the SiteGridData built by PlotGridLoader. Each cell is drawn in one of
 * three states: not planted, filtered or planted. Only planted cells pass taps on to the
 * OnPlotSelectedListener.
 */
package com.belvania.fieldtrials.grid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.backend.db.models.Plot;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

class PlotGridAdapter extends RecyclerView.Adapter<PlotViewHolder> {

    private PlotGridData.SiteGridData data;
    private OnPlotSelectedListener listener;

    PlotGridAdapter(PlotGridData.SiteGridData data, OnPlotSelectedListener listener) {
        this.data = data;
        this.listener = listener;
    }


    @SuppressLint("InflateParams")
    @Override
    public PlotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_grid_plot_item, parent, false);
        return new PlotViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(PlotViewHolder holder, int position) {
        // Payloads are not used, so the plain bind passes an empty list and both paths draw the
        // same cell.
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(PlotViewHolder holder, int position, List<Object> payloads) {
        // Positions run row by row: with nColumns 3, position 7 gives row 2, column 1. So the item
        // count must be nColumns times nRanges, and plots must have that many rows.
        int row = position / data.nColumns;
        int column = position % data.nColumns;
        final PlotGridData.PlotData plotData = data.plots[row][column];
        Context context = FieldTrialsApplication.getInstance();
        if (plotData == null) {
            holder.title.setText(R.string.not_planted);
            holder.title.setTextColor(ContextCompat.getColor(context, android.R.color.tertiary_text_light));
            holder.subtitle.setVisibility(View.GONE);
            // Holders are recycled, so every branch sets the text colour, subtitle visibility,
            // click listener and background; clearing the listener stops a cell that once showed a
            // planted plot from still opening it.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setBackgroundResource(R.drawable.plot_not_planted_background);
        } else {
            if (plotData.filtered) {
                holder.title.setText(R.string.filtered);
                holder.title.setTextColor(ContextCompat.getColor(context, android.R.color.tertiary_text_light));
                holder.subtitle.setVisibility(View.GONE);
                holder.itemView.setOnClickListener(null);
                holder.itemView.setBackgroundResource(R.drawable.plot_planted_filtered_background);
            } else {
                // Plots without a name show their number instead, formatted in the default locale.
                if (TextUtils.isEmpty(plotData.plot.name)) {
                    holder.title.setText(String.format(Locale.getDefault(), "%d", plotData.plot.number));
                } else {
                    holder.title.setText(plotData.plot.name);
                }
                holder.title.setTextColor(ContextCompat.getColor(context, android.R.color.primary_text_light));
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(plotData.plot.getDimensionsString(data.trial, data.dataset, false, context));
                holder.itemView.setOnClickListener(view -> listener.onPlotSelected(plotData.plot));
                holder.itemView.setBackgroundResource(R.drawable.plot_planted_background);
            }
        }
    }

    @Override
    public int getItemCount() {
        // With no data the grid is empty rather than dereferencing null.
        if (data == null) return 0;
        return data.nColumns * data.nRanges;
    }

    interface OnPlotSelectedListener {
        void onPlotSelected(Plot plot);
    }

}
