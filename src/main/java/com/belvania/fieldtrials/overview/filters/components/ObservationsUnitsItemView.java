/*
 * Row for one observation, showing its name and a horizontal strip of unit buttons for that
 * observation. update passes the filters and the observation index to the inner adapter, which
 * draws each unit with selected or unselected styling. A tap on a unit goes from the button to the
 * adapter's consumer, then to onSelected, and on to the consumer the owner set with
 * setOnUnitSelected. The consumer can be set or replaced after construction, because the adapter
 * is given a method reference rather than the consumer itself.
 */
package com.belvania.fieldtrials.overview.filters.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.overview.filters.model.OverviewFilters;
import com.belvania.fieldtrials.overview.views.SpacingDecoration;
import com.belvania.fieldtrials.utils.SingleViewHolder;
import com.belvania.fieldtrials.utils.UnitUtils;

public class ObservationsUnitsItemView extends LinearLayout {
    TextView textView;
    RecyclerView unitsView;
    private Adapter adapter;

    private Consumer<Integer> onUnitSelected;

    public ObservationsUnitsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fixed 35 dp height, regardless of content, so every row lines up.
        setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) UnitUtils.dpToPx(35)
        ));
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(android.R.color.white);
        inflate(context, R.layout.view_observations_units_item, this);

        textView = findViewById(R.id.text);
        unitsView = findViewById(R.id.units);
        // Passing the method reference rather than the field lets setOnUnitSelected be called
        // later without rebuilding the adapter.
        adapter = new Adapter(context, this::onSelected);

        // A reversed layout puts adapter position 0 at the end of the strip, so buttons gather at
        // the trailing edge; the adapter undoes the reversal in its indexing.
        unitsView.setLayoutManager(new LinearLayoutManager(context, HORIZONTAL, true));
        int margin = (int) UnitUtils.dpToPx(12);
        // Horizontal 12 dp spacing between unit buttons, with no vertical spacing.
        unitsView.addItemDecoration(new SpacingDecoration(margin, 0));
        unitsView.setAdapter(adapter);
    }

    /**
     * mmIdx selects which observation's name and units this row shows.
     */
    void update(OverviewFilters filters, int mmIdx) {
        textView.setText(filters.visibleMMForUnit(mmIdx));
        adapter.update(filters, mmIdx);
    }

    void setOnUnitSelected(Consumer<Integer> onUnitSelected) {
        this.onUnitSelected = onUnitSelected;
    }

    /**
     * Taps before a consumer is set are dropped.
     */
    private void onSelected(int unitIdx) {
        if (onUnitSelected != null) {
            onUnitSelected.accept(unitIdx);
        }
    }

    /**
     * Static, so it holds no reference to the row view and relies only on the consumer it is
     * given.
     */
    static class Adapter extends RecyclerView.Adapter<SingleViewHolder> {
        private OverviewFilters filters;
        private int mmIdx;
        private int unselectedColor;
        private Drawable backgroundUnitSelected;
        private Consumer<Integer> onSelected;

        Adapter(Context context, Consumer<Integer> onSelected) {
            this.unselectedColor = ContextCompat.getColor(context, R.color.filters_text);
            this.backgroundUnitSelected = ContextCompat.getDrawable(context, R.drawable.background_unit_selected);
            this.onSelected = onSelected;
        }

        void update(OverviewFilters filters, int mmIdx) {
            this.filters = filters;
            this.mmIdx = mmIdx;
            notifyDataSetChanged();
        }

        @Override
        public SingleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(parent.getContext(), R.layout.view_unit_item, null);
            return new SingleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SingleViewHolder holder, int position) {
            // Inverted index to match the reversed layout
            int unitIdx = filters.countUnits(mmIdx) - position - 1;
            // With 3 units, position 0 binds unit 2 at the trailing edge and position 2 binds unit
            // 0 at the leading edge, so units read in their natural order.
            Button button = (Button) holder.itemView;
            button.setText(filters.unit(mmIdx, unitIdx));

            // Both branches set background and text color, so a recycled button never keeps the
            // previous unit's styling.
            if (filters.isUnitSelected(mmIdx, unitIdx)) {
                button.setBackground(backgroundUnitSelected);
                button.setTextColor(Color.WHITE);
            } else {
                button.setBackground(null);
                button.setTextColor(unselectedColor);
            }
            // Reports the unit index, not the adapter position, so the owner never sees the
            // reversal.
            button.setOnClickListener(view -> onSelected.accept(unitIdx));
        }

        @Override
        public int getItemCount() {
            if (filters == null) {
                return 0;
            }
            return filters.countUnits(mmIdx);
        }
    }
}
