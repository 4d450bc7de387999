/*
 * Binds one site's plot grid into a RecyclerView, with one item per grid cell. dimensionIndex
 * picks the site from the dataset's site list, and each adapter position becomes a row and column
 * of that site's plot table. A cell is drawn in one of three states. A missing entry shows the
 * empty text, and an entry flagged true shows not applicable. Any other entry shows the plot's
 * name or number with its label. Only plot cells take taps, and a tap passes the plot to the
 * PlotSelectionListener.
 */
package com.belvania.fieldtrials.grid;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;

import kotlin.Pair;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.models.PlotModel;
import app.plot.DatasetGridPair;
import app.plot.SiteGridDataModel;

class PlotCellAdapter extends RecyclerView.Adapter<PlotCellViewHolder> {

    /**
     * Shared with the pager adapter; a null dataset makes getItemCount report no cells.
     */
    private DatasetGridPair dataset;
    /**
     * Index of this page's site in the dataset's site list, equal to the pager position that
     * created the adapter.
     */
    private int dimensionIndex;
    private PlotSelectionListener listener;

    private void onCellClick(Pair<PlotModel, Boolean> cell, View view) {
        listener.onPlotSelected(cell.getFirst());
    }

    /**
     * Implemented by the grid activity, which returns the chosen plot to its caller.
     */
    interface PlotSelectionListener {
        void onPlotSelected(PlotModel plot);
    }

    /**
     * Both RecyclerView bind entry points end in bindCellWithPayloads; this one passes an empty
     * payload list.
     */
    public final void bindCell(@NonNull PlotCellViewHolder holder, int position) {
        bindCellWithPayloads(holder, position, Collections.EMPTY_LIST);
    }

    public void bindCellWithPayloads(@NonNull PlotCellViewHolder holder,
                                     int position, @NonNull List payloads) {
        // Example: with 3 columns, position 7 reads row 7 / 3 = 2 and column 7 % 3 = 1.
        SiteGridDataModel gridData = dataset.getData().getSites().get(this.dimensionIndex);
        // Cells are laid out row by row
        Pair<PlotModel, Boolean> cell = (Pair<PlotModel, Boolean>) gridData.getPlots().get(position / gridData.getNumberOfColumns()).get(position % gridData.getNumberOfColumns());
        Context context = FieldTrialsApplication.getAppContext();
        if (cell == null) {
            holder.valueText.setText(R.string.empty_cell);
            holder.valueText.setTextColor(ContextCompat.getColor(context, android.R.color.tertiary_text_light));
            holder.subtitleText.setVisibility(View.GONE);
            // Clearing the listener matters because holders are recycled, and a holder that last
            // showed a plot would otherwise keep its old tap handler.
            holder.itemView.setOnClickListener((View.OnClickListener) null);
            holder.itemView.setBackgroundResource(R.drawable.cell_empty_grid);
        } else if (cell.getSecond()) {
            holder.valueText.setText(R.string.not_applicable);
            holder.valueText.setTextColor(ContextCompat.getColor(context, android.R.color.tertiary_text_light));
            holder.subtitleText.setVisibility(View.GONE);
            holder.itemView.setOnClickListener((View.OnClickListener) null);
            holder.itemView.setBackgroundResource(R.drawable.cell_na_grid);
        } else {
            // A plot with a null or empty name shows its number instead, formatted in the default
            // locale.
            if (TextUtils.isEmpty(cell.getFirst().getName())) {
                holder.valueText.setText(String.format(Locale.getDefault(), "%d", cell.getFirst().getNumber()));
            } else {
                holder.valueText.setText(cell.getFirst().getName());
            }
            holder.valueText.setTextColor(ContextCompat.getColor(context, android.R.color.primary_text_light));
            holder.subtitleText.setVisibility(View.VISIBLE);
            holder.subtitleText.setText(dataset.getPlotLabel(cell.getFirst()));
            // The lambda captures this cell, so a tap reports the plot bound here until the holder
            // is bound again.
            holder.itemView.setOnClickListener((view) -> {
                this.onCellClick(cell, view);
            });
            holder.itemView.setBackgroundResource(R.drawable.cell_grid);
        }

    }


    PlotCellAdapter(DatasetGridPair dataset, int dimensionIndex, PlotSelectionListener listener) {
        this.dataset = dataset;
        this.dimensionIndex = dimensionIndex;
        this.listener = listener;
    }

    @NonNull
    @Override
    public PlotCellViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the item view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trials_plot_cell, parent, false);
        return new PlotCellViewHolder(view);
    }

    @Override
    public int getItemCount() {
        if (this.dataset == null) {
            return 0;
        } else {
            SiteGridDataModel data = this.dataset.getData().getSites().get(this.dimensionIndex);
            // Every cell counts, empty and not-applicable ones included; for example, 4 columns by
            // 3 rows gives 12 items, positions 0 to 11.
            return data.getNumberOfColumns() * data.getNumberOfRows();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull PlotCellViewHolder holder, int position) {
        bindCell(holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull PlotCellViewHolder holder, int position, @NonNull List payloads) {
        bindCellWithPayloads(holder, position, payloads);
    }

}
