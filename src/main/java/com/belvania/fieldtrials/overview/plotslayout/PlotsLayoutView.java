/*
 * Shows a trial's plots as a fixed grid of ranges by columns and turns taps on its cells into
 * presenter calls. The presenter passes a PlotsLayoutModel to update, which sets a vertical
 * GridLayoutManager to the model's column count and hands the model to the adapter. Each bound VH
 * keeps the model and its 1-based range and column so that a later tap can act on that cell. In
 * read-only trials a tap only navigates to a planted plot, while editable trials get a popup menu
 * whose items the model enables or hides. Taps do nothing for the presenter until attach has run.
 */
package com.belvania.fieldtrials.overview.plotslayout;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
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

public class PlotsLayoutView extends ConstraintLayout {
    private final AppBarView appBar;
    private final RecyclerView grid;
    private final View overlay;

    private final Adapter gridAdapter = new Adapter();

    private PlotsLayoutPresenter presenter;

    /**
     * Last column count applied to the layout manager; -1 matches no real count, so the first
     * update always configures the grid.
     */
    private int prevGridWidth = -1;

    public PlotsLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_plots_layout, this);

        appBar = findViewById(R.id.app_bar);
        grid = findViewById(R.id.grid);
        overlay = findViewById(R.id.overlay);

        appBar.setTitle(R.string.plots_layout);
        grid.setAdapter(gridAdapter);
    }

    void attach(PlotsLayoutPresenter presenter) {
        this.presenter = presenter;
        appBar.attach(presenter);
    }

    void update(PlotsLayoutModel layout) {
        // The layout manager is touched only when the column count changes or none is set yet, so
        // repeated updates with the same width just refresh the cells.
        if (layout.nColumns() != prevGridWidth || grid.getLayoutManager() == null) {
            prevGridWidth = layout.nColumns();
            GridLayoutManager layoutManager = (GridLayoutManager) grid.getLayoutManager();
            if (layoutManager == null) {
                // GridLayoutManager rejects a span count below 1, so a model with no columns still
                // gets one.
                layoutManager = new GridLayoutManager(getContext(), Math.max(1, prevGridWidth));

                grid.setLayoutManager(layoutManager);
            } else {
                layoutManager.setSpanCount(Math.max(1, prevGridWidth));
            }
        }

        // notifyDataSetChanged rebinds every cell, and the overlay covers the grid while the model
        // reports loading.
        gridAdapter.update(layout);
        ViewUtils.setVisible(overlay, layout.isLoading());
    }

    /**
     * Cells run row by row: adapter positions cover the columns of range 1, then those of range 2,
     * and so on.
     */
    private class Adapter extends RecyclerView.Adapter<VH> {
        private PlotsLayoutModel layout;

        void update(PlotsLayoutModel layout) {
            this.layout = layout;
            notifyDataSetChanged();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_grid_plot_item, parent, false);
            return new VH(itemView);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            // Converts the 0-based position to 1-based coordinates; with 4 columns, position 9
            // gives range 9 / 4 + 1 = 3 and column 9 % 4 + 1 = 2.
            holder.update(layout, position / layout.nColumns() + 1, position % layout.nColumns() + 1);
        }

        @Override
        public int getItemCount() {
            // With no model yet the grid is empty; otherwise there is one cell per range and
            // column pair, planted or not.
            return layout == null ? 0 : layout.nColumns() * layout.nRanges();
        }
    }

    private class VH extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView subtitle;

        /**
         * Model, range and column from the last bind, kept so the click handler can look up the
         * cell the holder now shows.
         */
        private PlotsLayoutModel layout;

        private int range, col;

        public VH(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);

            itemView.setOnClickListener(v -> {
                openMenu();
            });
        }

        void update(PlotsLayoutModel layout, int range, int col) {
            this.layout = layout;
            this.range = range;
            this.col = col;
            Context context = itemView.getContext();
            Plot plot = layout.plot(range, col);

            // An empty cell shows the not-planted text in a tertiary color with no subtitle; a
            // planted one shows its name, or its number when the name is empty, above its
            // dimensions.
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
            // A holder tapped before its first bind has nothing to act on.
            if (layout == null) {
                return;
            }
            Plot plot = layout.plot(range, col);
            boolean hasPlot = plot != null;
            // When the trial cannot be edited, a tap only navigates, and only when the cell holds
            // a plot; taps on empty cells are ignored.
            if (!layout.canEdit()) {
                if (presenter != null && hasPlot) {
                    presenter.onGoToPlot(range, col);
                }
                return;
            }

            PopupMenu menu = new PopupMenu(itemView.getContext(), itemView, Gravity.END);
            menu.inflate(R.menu.menu_plot_layout_item);
            Menu mMenu = menu.getMenu();

            MenuItem goToPlotItem = mMenu.findItem(R.id.action_go_to_plot);
            MenuItem addPlotItem = mMenu.findItem(R.id.action_add_plot);
            MenuItem addColLItem = mMenu.findItem(R.id.action_add_col_left);
            MenuItem addRowUItem = mMenu.findItem(R.id.action_add_row_above);
            MenuItem removeColItem = mMenu.findItem(R.id.action_remove_column);
            MenuItem removeRowItem = mMenu.findItem(R.id.action_remove_range);
            MenuItem removeItem = mMenu.findItem(R.id.action_remove);

            // Going to a plot needs a plot in the cell, and adding a column to the left or a range
            // above is offered only on the first column or the first range.
            goToPlotItem.setVisible(hasPlot);

            addColLItem.setVisible(col == 1);
            addRowUItem.setVisible(range == 1);

            // The model decides which edits apply to this cell: unavailable adds and removals stay
            // visible but disabled, while removing the plot is hidden outright.
            addPlotItem.setEnabled(layout.canAddNewPlot(range, col));

            removeColItem.setEnabled(layout.canRemoveColumn(col));
            removeRowItem.setEnabled(layout.canRemoveRange(range));

            removeItem.setVisible(layout.canRemove(range, col));

            menu.setOnMenuItemClickListener(item -> {
                // Picks made before a presenter is attached are ignored; otherwise each pick
                // forwards this cell's coordinates, or only the column or range it concerns, to
                // the matching presenter method.
                if (presenter == null) {
                    return false;
                }
                int itemId = item.getItemId();
                if (itemId == R.id.action_go_to_plot) {
                    presenter.onGoToPlot(range, col);
                } else if (itemId == R.id.action_add_plot) {
                    presenter.onAddPlot(range, col);
                } else if (itemId == R.id.action_add_col_left) {
                    presenter.onAddColumnLeft(col);
                } else if (itemId == R.id.action_add_col_right) {
                    presenter.onAddColumnRight(col);
                } else if (itemId == R.id.action_add_row_above) {
                    presenter.onAddRangeAbove(range);
                } else if (itemId == R.id.action_add_row_below) {
                    presenter.onAddRangeBelow(range);
                } else if (itemId == R.id.action_remove_column) {
                    presenter.onRemoveColumn(col);
                } else if (itemId == R.id.action_remove_range) {
                    presenter.onRemoveRange(range);
                } else if (itemId == R.id.action_remove) {
                    presenter.onRemovePlot(range, col);
                }
                return false;
            });
            menu.show();
        }
    }
}
