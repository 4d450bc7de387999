/*
 * Draws the variable-length layout as a horizontally scrolling grid in which each trial column is
 * one strip of nRanges spans and each plot fills as many spans as its length. update sets the
 * GridLayoutManager and its span lookup from the model, then passes the model to the adapter. The
 * adapter binds list entries in the model's column-major order. In trials that cannot be edited,
 * tapping a planted cell passes that entry's index to the presenter.
 */
package com.belvania.fieldtrials.overview.plotslayout;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.backend.db.models.Plot;
import com.belvania.fieldtrials.utils.ViewUtils;

import java.util.Locale;

public class VariableLengthPlotsLayoutView extends ConstraintLayout {
    private final AppBarView appBar;
    private final RecyclerView grid;
    private final View overlay;

    private final Adapter gridAdapter = new Adapter();

    private VariableLengthPlotsLayoutPresenter presenter;

    /**
     * Span count last applied; -1 forces setup on the first update.
     */
    private int prevGridWidth = -1;

    public VariableLengthPlotsLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_variable_length_plots_layout, this);

        appBar = findViewById(R.id.app_bar);
        grid = findViewById(R.id.grid);
        overlay = findViewById(R.id.overlay);

        appBar.setTitle(R.string.plots_layout);
        grid.setAdapter(gridAdapter);
    }

    void attach(VariableLengthPlotsLayoutPresenter presenter) {
        this.presenter = presenter;
        appBar.attach(presenter);
    }

    void update(VariableLengthPlotsLayoutModel layout) {
        int nRanges = layout.nRanges();
        // The span count and lookup are replaced only when the range count changes or no layout
        // manager exists yet.
        if (nRanges != prevGridWidth || grid.getLayoutManager() == null) {
            prevGridWidth = nRanges;
            GridLayoutManager layoutManager = (GridLayoutManager) grid.getLayoutManager();
            if (layoutManager == null) {
                layoutManager = new GridLayoutManager(getContext(), Math.max(1, prevGridWidth));
                // With horizontal orientation the spans stack vertically, so entries fill one
                // column of ranges before moving to the next, which matches the model's
                // column-major list.
                layoutManager.setOrientation(GridLayoutManager.HORIZONTAL);

                grid.setLayoutManager(layoutManager);
            } else {
                // Math.max keeps the count at 1 or more, which GridLayoutManager requires.
                layoutManager.setSpanCount(Math.max(1, prevGridWidth));
                layoutManager.requestLayout();
            }

            // A plot spans as many cells as its length, unless it is longer than the grid
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int pos) {
                    int spanSize = layout.plotSpanSize(pos);
                    // GridLayoutManager rejects an item wider than its span count, so such a plot
                    // falls back to one span; with 3 ranges, a plot of length 4 takes 1 span and
                    // one of length 2 takes 2.
                    return prevGridWidth < spanSize ? 1 : spanSize;
                }
            });
        }

        gridAdapter.update(layout);
        ViewUtils.setVisible(overlay, layout.isLoading());
    }

    private class Adapter extends RecyclerView.Adapter<VH> {
        private VariableLengthPlotsLayoutModel layout;

        void update(VariableLengthPlotsLayoutModel layout) {
            this.layout = layout;
            notifyDataSetChanged();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_grid_variable_length_plot_item, parent, false);
            return new VH(itemView);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            holder.update(layout, position);
        }

        @Override
        public int getItemCount() {
            // The count comes from the model's list, so a multi-range plot counts once.
            return layout == null ? 0 : layout.getDataSize();
        }
    }

    private class VH extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView subtitle;

        private VariableLengthPlotsLayoutModel layout;

        /**
         * Index into the model's list from the last bind, used by the tap handler.
         */
        private int position;

        public VH(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);

            itemView.setOnClickListener(v -> {
                openMenu();
            });
        }

        void update(VariableLengthPlotsLayoutModel layout, int position) {
            this.layout = layout;
            this.position = position;
            Context context = itemView.getContext();
            Plot plot = layout.plot(position);

            // An unplanted entry shows the not-planted text with no subtitle; a planted one shows
            // its name, or its number when the name is empty, and its dimensions.
            if (plot == null) {
                title.setText(R.string.not_planted);
                title.setTextColor(ContextCompat.getColor(context, android.R.color.tertiary_text_light));
                subtitle.setVisibility(GONE);
                itemView.setBackgroundResource(R.drawable.plot_not_planted_background);
            } else {
                if (TextUtils.isEmpty(plot.name)) {
                    title.setText(String.format(Locale.getDefault(), "%d", plot.number));
                } else {
                    title.setText(plot.name);
                }
                title.setTextColor(ContextCompat.getColor(context, android.R.color.primary_text_light));
                subtitle.setVisibility(VISIBLE);
                subtitle.setText(plot.getDimensionsString(layout.trial, layout.masterDataset, true, getContext()));
                itemView.setBackgroundResource(R.drawable.plot_planted_background);
            }
        }

        private void openMenu() {
            // A holder that has not been bound yet ignores taps.
            if (layout == null) {
                return;
            }
            Plot plot = layout.plot(position);
            boolean hasPlot = plot != null;
            // Only a cell holding a plot, in a trial that cannot be edited and with a presenter
            // attached, reacts to a tap.
            if (!layout.canEdit()) {
                if (presenter != null && hasPlot) {
                    presenter.onGoToPlot(position);
                }
            }
        }
    }
}
