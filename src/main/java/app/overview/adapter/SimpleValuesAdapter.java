/*
 * Shows every cell of a trial as a flat list with one position per cell, so each adapter position
 * is also the cell index passed to the data controller. Each holder shows the formatted value and
 * picks a background from the cell's state. When clicked, a holder reports its last bound position
 * to ItemSelectListener. setValues swaps the data and redraws every row.
 */
package app.overview.adapter;

import app.trial.TrialDataController;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;

import java.util.Objects;

public class SimpleValuesAdapter extends RecyclerView.Adapter {
    private TrialDataController values;
    private ItemSelectListener listener;

    public interface ItemSelectListener {
        void onItemSelected(int index);
    }

    public SimpleValuesAdapter(TrialDataController values, ItemSelectListener listener) {
        this.values = values;
        this.listener = listener;
    }

    public void bindItem(SimpleHolder holder, int position) {
        holder.bind(values, position);
    }

    @Override
    public SimpleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_simple_value, parent, false);
        return new SimpleHolder(view);
    }

    public void setValues(TrialDataController values) {
        this.values = values;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One position per cell: 5 plots with 4 cells each give 20 items.
        return values.getPlotCount() * values.getCellsPerPlot();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((SimpleHolder) viewHolder, position);
    }

    class SimpleHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        /**
         * Updated on every bind, so a recycled holder reports the cell it currently shows.
         */
        private int position;
        private TextView textView;

        SimpleHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            textView = (TextView)itemView;
        }

        void bind(TrialDataController data, int position) {
            this.position = position;
            String value = data.formatCellValue(position);
            // A null value shows as empty text.
            textView.setText(Objects.requireNonNullElse(value, ""));
            // Background order: selectable, value set, pending, extra value, flagged, else a fixed
            // light color. The selectable and extra cases have flagged variants.
            if (data.isCellSelectable(position)) {
                if (data.isCellFlagged(position)) {
                    textView.setBackgroundResource(R.drawable.clickable_border_flag);
                } else {
                    textView.setBackgroundResource(R.drawable.clickable_border);
                }
             } else if (data.isCellValueSet(position)) {
                 textView.setBackgroundResource(R.drawable.cell_highlight_green);
            } else if (data.isCellPending(position)) {
                textView.setBackgroundResource(R.drawable.cell_highlight_orange);
            } else if (data.isCellExtraPresent(position)) {
                if (data.isCellFlagged(position)) {
                    textView.setBackgroundResource(R.drawable.cell_highlight_red_flag);
                } else {
                    textView.setBackgroundResource(R.drawable.cell_highlight_red);
                }
             } else if (data.isCellFlagged(position)) {
                 textView.setBackgroundResource(R.drawable.cell_highlight_flag);
             } else {
                textView.setBackgroundColor(0xffeff5eb);
            }
        }

        @Override
        public void onClick(View view) {
            listener.onItemSelected(position);
        }
    }
}
