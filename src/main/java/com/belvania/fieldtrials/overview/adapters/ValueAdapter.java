/*
 * Binds one cell per overview value, setting its text and a background chosen from the value's
 * state, and reports taps on a cell through Listener. Each holder remembers the position it was
 * last bound to, so the click listener set once at creation reports the right cell.
 */
package com.belvania.fieldtrials.overview.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.overview.data.OverviewData;

public class ValueAdapter extends RecyclerView.Adapter<ValueAdapter.VH> {
    /**
     * Replaced by update, after which every cell is rebound.
     */
    private OverviewData data;
    private Listener listener;

    public ValueAdapter(OverviewData data, Listener listener) {
        this.data = data;
        this.listener = listener;
    }

    /**
     * The new data can hold another number of values, so the whole list is signalled as changed.
     */
    public void update(OverviewData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_overview_value, parent, false);
        return new VH(view);
    }

    @Override
    public int getItemCount() {
        return data.countValues();
    }

    @Override
    public void onBindViewHolder(final @NonNull VH holder, final int position) {
        holder.setValue(data, position);
    }

    class VH extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView value;
        private int position;

        VH(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            // The inflated layout's root is the TextView itself.
            value = (TextView) itemView;
        }

        /**
         * Backgrounds are chosen in priority order: active first, then disabled, then not
         * editable, then empty, then filled. Within active, empty and filled, a value with extras
         * gets the extras variant. For example, an inactive, enabled, editable cell with an empty
         * value and extras gets the missing-extra background.
         */
        void setValue(OverviewData data, int position) {
            this.position = position;
            value.setText(data.value(position));
            if (data.active(position)) {
                if (data.hasExtras(position)) {
                    value.setBackgroundResource(R.drawable.overview_value_active_extra_background);
                } else {
                    value.setBackgroundResource(R.drawable.overview_value_active_background);
                }
            } else {
                if (data.isDisabled(position)) {
                    value.setBackgroundResource(R.drawable.overview_value_disabled_background);
                } else if (data.cantEdit(position)) {
                    value.setBackgroundResource(R.drawable.overview_value_empty_background);
                } else if (TextUtils.isEmpty(data.value(position))) {
                    if (data.hasExtras(position)) {
                        value.setBackgroundResource(R.drawable.overview_value_missing_extra_background);
                    } else {
                        value.setBackgroundResource(R.drawable.overview_value_missing_background);
                    }
                } else {
                    if (data.hasExtras(position)) {
                        value.setBackgroundResource(R.drawable.overview_value_extra_background);
                    } else {
                        // A filled cell without extras gets a plain colour rather than a drawable.
                        value.setBackgroundColor(0xFFEFF5EB);
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Reports the position stored by the last bind.
            listener.onValueClick(position);
        }
    }

    public interface Listener {
        void onValueClick(int position);
    }
}
