/*
 * Shows a PlotGridModel's plots as rows of a vertical RecyclerView through an inner adapter and
 * view holder. The presenter is set after construction. It receives the app bar's navigation and
 * each row tap as a plot index. Every render hands the adapter the new model and refreshes the
 * whole list.
 */
package app.fieldtrials.plots;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.utils.ViewUtils;

import java.util.Locale;

import app.models.PlotModel;
import app.plot.PlotGridModel;

/**
 * The plots of the grid as one list, in the model's index order (column by column); a tap on a
 * plot picks it.
 */
public class PlotSelectView extends ConstraintLayout {

    private final AppBarView appBar;
    private final RecyclerView list;
    private final View emptyView;
    /**
     * Starts with no model, so the list has no rows until the first render.
     */
    private final PlotListAdapter adapter = new PlotListAdapter();

    /**
     * Null until setPresenter runs; a tap before then is ignored by the holder's null check.
     */
    private PlotSelectPresenter presenter;

    public PlotSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.fragment_plot_selection, this);
        appBar = findViewById(R.id.appBarView);
        list = findViewById(R.id.plotGrid);
        emptyView = findViewById(R.id.placeholderView);
        appBar.setTitle(R.string.plots_layout_screen_title);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
    }

    /**
     * The presenter also becomes the app bar's navigation listener, so one object handles both
     * back navigation and plot selection.
     */
    void setPresenter(PlotSelectPresenter presenter) {
        this.presenter = presenter;
        this.appBar.setNavigationListener(presenter);
    }

    void render(PlotGridModel state) {
        // setModel calls notifyDataSetChanged, so each render rebinds every visible row, even when
        // the model object is unchanged.
        adapter.setModel(state);
        // The placeholder is shown only while the model is loading.
        ViewUtils.setVisible(emptyView, state.getLoadingFlow().getValue());
    }

    private class PlotHolder extends RecyclerView.ViewHolder {
        private final TextView titleText;
        private final TextView subtitleText;
        /**
         * Stored on each bind because holders are recycled; a tap reports the model index of the
         * row last bound here.
         */
        private int position;

        PlotHolder(View root) {
            super(root);
            titleText = root.findViewById(R.id.plotCellTitle);
            subtitleText = root.findViewById(R.id.plotCellSubtitle);
            root.setOnClickListener(view -> {
                if (presenter != null) {
                    presenter.onSelect(position);
                }
            });
        }

        void bind(PlotGridModel model, int position) {
            this.position = position;
            PlotModel plot = model.getPlotByIndex(position);
            // An index with no plot shows an empty cell. Recycled holders keep their old state, so
            // both branches set subtitle visibility and background again.
            if (plot == null) {
                titleText.setText(R.string.plot_cell_empty_plot_title);
                subtitleText.setVisibility(GONE);
                itemView.setBackgroundResource(R.drawable.bg_plot_cell_empty);
                return;
            }
            // An unnamed plot shows its number, as in the grid.
            if (TextUtils.isEmpty(plot.getName())) {
                // For example, an unnamed plot with number 12 shows "12", formatted in the default
                // locale.
                titleText.setText(String.format(Locale.getDefault(), "%d", plot.getNumber()));
            } else {
                titleText.setText(plot.getName());
            }
            subtitleText.setVisibility(VISIBLE);
            subtitleText.setText(model.describePlot(plot));
            itemView.setBackgroundResource(R.drawable.bg_plot_cell_plot);
        }
    }

    private class PlotListAdapter extends RecyclerView.Adapter<PlotHolder> {
        private PlotGridModel model;

        void setModel(PlotGridModel model) {
            this.model = model;
            notifyDataSetChanged();
        }

        @Override
        public PlotHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_plot_cell, parent, false);
            return new PlotHolder(root);
        }

        @Override
        public void onBindViewHolder(PlotHolder holder, int position) {
            holder.bind(model, position);
        }

        @Override
        public int getItemCount() {
            // A null model gives zero rows, so onBindViewHolder never receives a null model.
            return model == null ? 0 : model.getPlotCount();
        }
    }
}
