/*
 * Shows the plot layout as a RecyclerView grid whose span equals the model's column count, with
 * one cell per row and column position. render sizes the grid, gives the model to the adapter for
 * a full rebind, and shows the placeholder while loading. Each cell shows its plot's name, or its
 * number when unnamed, plus a description; empty cells show an empty-plot title. In a split grid,
 * tapping a cell opens a menu of layout actions sent to PlotsLayoutPresenter. In other grids,
 * tapping an occupied cell selects it directly.
 */
package app.fieldtrials.plots;

import com.belvania.fieldtrials.utils.ViewUtils;

import app.models.PlotModel;

import app.plot.PlotGridModel;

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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;

import java.util.Locale;

public class PlotsLayoutView extends ConstraintLayout {

    private final AppBarView appBar;
    private final RecyclerView grid;
    private final View emptyView;
    private final PlotsLayoutView.PlotGridAdapter adapter = new PlotsLayoutView.PlotGridAdapter();
    /**
     * Starts at -1 so the first render always sets the span; afterwards it tracks the last column
     * count applied.
     */
    private int columnCount = -1;

    private PlotsLayoutPresenter presenter;

    public PlotsLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.fragment_plot_selection, this);
        appBar = findViewById(R.id.appBarView);
        grid = findViewById(R.id.plotGrid);
        emptyView = findViewById(R.id.placeholderView);
        appBar.setTitle(R.string.plots_layout_screen_title);
        grid.setAdapter(adapter);
    }

    void setPresenter(PlotsLayoutPresenter presenter) {
        this.presenter = presenter;
        this.appBar.setNavigationListener(presenter);
    }

    void render(PlotGridModel state) {
        // The span changes only when the column count changes or no layout manager exists yet.
        // Math.max keeps it at least 1, because GridLayoutManager rejects a smaller span, so a
        // count of 0 gives a single-span grid.
        if ((state.getColumnCountFlow().getValue() != columnCount) || (grid.getLayoutManager() == null)) {
            columnCount = state.getColumnCountFlow().getValue();
            GridLayoutManager manager = (GridLayoutManager) grid.getLayoutManager();
            if (manager == null) {
                manager = new GridLayoutManager(getContext(), Math.max(1, columnCount));
                grid.setLayoutManager(manager);
            } else {
                manager.setSpanCount(Math.max(1, columnCount));
            }
        }
        adapter.setModel(state);
        // The placeholder view is shown while the loading flow is true and hidden otherwise.
        ViewUtils.setVisible(emptyView, state.getLoadingFlow().getValue());
    }

    private class PlotCellHolder extends RecyclerView.ViewHolder {
        private final TextView titleText;
        private final TextView subtitleText;
        /**
         * row and col are 1-based positions set by bind and read by the menu actions.
         */
        private int row;
        private int col;
        private PlotGridModel model;

        public PlotCellHolder(View root) {
            super(root);
            titleText = root.findViewById(R.id.plotCellTitle);
            subtitleText = root.findViewById(R.id.plotCellSubtitle);
            root.setOnClickListener(this::onCellClicked);
        }

        private void onCellClicked(View view) {
            showMenu();
        }

        private boolean onMenuItemSelected(MenuItem item) {
            // Menu items do nothing without a presenter. Each action uses the row and column this
            // holder was last bound to.
            if (presenter == null) {
                return false;
            }
            int itemId = item.getItemId();
            if (itemId == R.id.plotSelectMenuAction) {
                presenter.selectPlot(row, col);
            } else if (itemId == R.id.plotAddMenuAction) {
                presenter.createPlot(row, col);
            } else if (itemId == R.id.plotPreviousMenuAction) {
                presenter.onPrevious(col);
            } else if (itemId == R.id.plotNextMenuAction) {
                presenter.onNext(col);
            } else if (itemId == R.id.plotDeleteMenuAction) {
                presenter.onDeleteRow(row);
            } else if (itemId == R.id.plotInsertMenuAction) {
                presenter.onInsertRowAfter(row);
            } else if (itemId == R.id.plotClearMenuAction) {
                presenter.onClear(col);
            } else if (itemId == R.id.plotRemoveMenuAction){
                presenter.onRemove(row);
            } else if (itemId == R.id.plotMoveMenuAction){
                presenter.onMove(row, col);
            }
            return false;
        }

        private void showMenu() {
            // No menu is shown before the first bind sets the model.
            if (model != null) {
                PlotModel existingPlot = model.getPlot(row, col);
                boolean hasPlot = existingPlot != null;
                if (model.isSplitGrid()) {
                    PopupMenu menu = new PopupMenu(itemView.getContext(), itemView, Gravity.END);
                    menu.inflate(R.menu.menu_plots_grid);
                    Menu menuItems = menu.getMenu();
                    MenuItem selectItem = menuItems.findItem(R.id.plotSelectMenuAction);
                    MenuItem addItem = menuItems.findItem(R.id.plotAddMenuAction);
                    MenuItem previousItem = menuItems.findItem(R.id.plotPreviousMenuAction);
                    MenuItem deleteItem = menuItems.findItem(R.id.plotDeleteMenuAction);
                    MenuItem clearItem = menuItems.findItem(R.id.plotClearMenuAction);
                    MenuItem removeItem = menuItems.findItem(R.id.plotRemoveMenuAction);
                    MenuItem moveItem = menuItems.findItem(R.id.plotMoveMenuAction);
                    selectItem.setVisible(hasPlot);
                    // Previous is offered only in column 1 and delete only in row 1. Add is
                    // enabled only for an empty cell, clear only for an empty column and remove
                    // only for an empty row. Move is shown only for a locked plot.
                    previousItem.setVisible(col == 1);
                    deleteItem.setVisible(row == 1);
                    addItem.setEnabled(model.isPlotEmpty(row, col));
                    clearItem.setEnabled(model.isColumnEmpty(col));
                    removeItem.setEnabled(model.isRowEmpty(row));
                    moveItem.setVisible(model.isPlotLocked(row, col));
                    menu.setOnMenuItemClickListener(item -> onMenuItemSelected(item));
                    menu.show();
                } else if ((presenter != null) && hasPlot) {
                    presenter.selectPlot(row, col);
                }
            }
        }

        private void bind(PlotGridModel model, int row, int col) {
            this.model = model;
            this.row = row;
            this.col = col;
            Context context = itemView.getContext();
            PlotModel plot = model.getPlot(row, col);
            // Empty cells get the placeholder title, a lighter text color, a hidden subtitle and
            // the empty background, then return early. Both branches set color, visibility and
            // background because holders are reused.
            if (plot == null) {
                titleText.setText(R.string.plot_cell_empty_plot_title);
                titleText.setTextColor(androidx.core.content.ContextCompat.getColor(context, android.R.color.tertiary_text_light));
                subtitleText.setVisibility(GONE);
                itemView.setBackgroundResource(R.drawable.bg_plot_cell_empty);
                return;
            }
            // An unnamed plot shows its number, formatted with the default locale.
            if (TextUtils.isEmpty(plot.getName())) {
                titleText.setText(String.format(Locale.getDefault(), "%d", plot.getNumber()));
            } else {
                titleText.setText(plot.getName());
            }
            titleText.setTextColor(androidx.core.content.ContextCompat.getColor(context, android.R.color.primary_text_light));
            subtitleText.setVisibility(VISIBLE);
            subtitleText.setText(model.describePlot(plot));
            itemView.setBackgroundResource(R.drawable.bg_plot_cell_plot);
        }
    }

    private class PlotGridAdapter extends RecyclerView.Adapter<PlotCellHolder> {

        private PlotGridModel model;

        void setModel(PlotGridModel model) {
            this.model = model;
            // Every render rebinds all cells, since the whole data set is reported as changed.
            notifyDataSetChanged();
        }

        @Override
        public PlotCellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_plot_cell, parent, false);
            return new PlotCellHolder(root);
        }

        @Override
        public void onBindViewHolder(PlotCellHolder holder, int position) {
            bindCell(holder, position);
        }

        @Override
        public int getItemCount() {
            // There are zero items before a model is set, and otherwise columns times rows. A
            // column count of 0 therefore yields no items, so bindCell never divides by it.
            if (model == null) {
                return 0;
            }
            return model.getColumnCountFlow().getValue() * model.getRowCountFlow().getValue();
        }

        public void bindCell(PlotCellHolder holder, int position) {
            // Positions fill the grid row by row and convert to 1-based coordinates. With 4
            // columns, position 9 becomes row 9 / 4 + 1 = 3 and column 9 % 4 + 1 = 2.
            holder.bind(
                model,
                (position / model.getColumnCountFlow().getValue()) + 1,
                (position % model.getColumnCountFlow().getValue()) + 1
            );
        }
    }
}
