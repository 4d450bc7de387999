/*
 * Renders a snapshot of overview filter state and forwards each user edit to a FiltersPresenter.
 * The constructor inflates the layout, looks up every child, sets section titles and gives the
 * three embedded lists their adapters and non-scrolling layout managers. attach stores the
 * presenter and wires component callbacks to it; update then pushes an OverviewFilters snapshot
 * into every section, hiding sections that have nothing to show. The plot-name watcher and the
 * show-results button call the presenter without a null check, so attach must run before either
 * can fire.
 */
package com.belvania.fieldtrials.overview.filters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.overview.filters.components.FilterDateView;
import com.belvania.fieldtrials.overview.filters.components.FilterObservationsView;
import com.belvania.fieldtrials.overview.filters.components.FilterSectionView;
import com.belvania.fieldtrials.overview.filters.components.ObservationsUnitsView;
import com.belvania.fieldtrials.overview.filters.components.OrderHeadersView;
import com.belvania.fieldtrials.overview.filters.components.PlotRowColumnFilterView;
import com.belvania.fieldtrials.overview.filters.components.ToggleListView;
import com.belvania.fieldtrials.overview.filters.model.OverviewFilters;
import com.belvania.fieldtrials.overview.views.SpacingDecoration;
import com.belvania.fieldtrials.utils.SingleViewHolder;
import com.belvania.fieldtrials.utils.UnitUtils;
import com.belvania.fieldtrials.utils.ViewUtils;

/**
 * Vertical container holding the app bar, a scrolling column of filter sections and a show-results
 * button below it.
 */
public class FiltersView extends LinearLayout {
    /**
     * Null until attach; the adapter callbacks check for null, but the text watcher and
     * show-results handler do not.
     */
    private FiltersPresenter presenter;
    public AppBarView appBar;

    private NestedScrollView scroll;
    private FilterSectionView plotSection;
    private ToggleListView plotToggles;
    private PlotRowColumnFilterView plotRowFilter;
    private PlotRowColumnFilterView plotColumnFilter;
    private TextView plotNameSearchTitle;
    private EditText plotNameSearch;
    private FilterSectionView optDimensionsSection;
    private RecyclerView optDimensionsTogglesList;
    private FilterSectionView headersSection;
    private OrderHeadersView orderHeaders;
    private FilterSectionView visibleHeadersSection;
    private ToggleListView visibleHeadersToggles;
    private FilterSectionView visitSection;
    private ToggleListView visitToggles;
    private FilterSectionView observationsSection;
    private FilterObservationsView observations;
    private FilterSectionView dimensionsSection;
    private RecyclerView dimensionsTogglesList;
    private FilterSectionView choicesSection;
    private RecyclerView choicesTogglesList;
    private FilterSectionView dateSection;
    private FilterDateView dateInput;
    private FilterSectionView unitSystemSection;
    private ObservationsUnitsView unitsView;
    private AppCompatButton showResults;

    /**
     * The layout params and background are set on this LinearLayout before inflating, and inflate
     * uses this as the root, so every findViewById below only works after it.
     */
    public FiltersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundResource(R.color.grey_100);

        inflate(context, R.layout.view_filters, this);

        appBar = findViewById(R.id.app_bar);
        scroll = findViewById(R.id.scroll);
        plotSection = findViewById(R.id.plot_section);
        plotToggles = findViewById(R.id.plot_toggles);
        plotRowFilter = findViewById(R.id.plot_row_filter);
        plotColumnFilter = findViewById(R.id.plot_column_filter);
        plotNameSearchTitle = findViewById(R.id.plot_name_search_title);
        plotNameSearch = findViewById(R.id.plot_name_search);
        optDimensionsSection = findViewById(R.id.opt_dimensions_section);
        optDimensionsTogglesList = findViewById(R.id.opt_dimensions_toggles_list);
        headersSection = findViewById(R.id.headers_section);
        orderHeaders = findViewById(R.id.order_headers);
        visibleHeadersSection = findViewById(R.id.visible_headers_section);
        visibleHeadersToggles = findViewById(R.id.visible_headers_toggles);
        visitSection = findViewById(R.id.visit_section);
        visitToggles = findViewById(R.id.visit_toggles);
        observationsSection = findViewById(R.id.observations_section);
        observations = findViewById(R.id.observations);
        dimensionsSection = findViewById(R.id.dimensions_section);
        dimensionsTogglesList = findViewById(R.id.dimensions_toggles_list);
        choicesSection = findViewById(R.id.choices_section);
        choicesTogglesList = findViewById(R.id.choices_toggles_list);
        dateSection = findViewById(R.id.date_section);
        dateInput = findViewById(R.id.date_input);
        unitSystemSection = findViewById(R.id.unit_system_section);
        unitsView = findViewById(R.id.observation_units_section);
        showResults = findViewById(R.id.show_results);

        appBar.setTitle(R.string.filters);
        plotSection.setTitle(R.string.plots);
        plotNameSearch.setHint(R.string.search_plots);
        // The watcher also fires when update sets the text in code, not only on typing.
        plotNameSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable searchTerm) {
                onPlotNameSearchChanged(searchTerm);
            }
        });

        // Each dimension list gets its own DimensionsAdapter instance, so optional and regular
        // dimension filters are bound independently.
        optDimensionsSection.setTitle(R.string.optional_dimensions);
        optDimensionsTogglesList.addItemDecoration(new SpacingDecoration(0, (int) UnitUtils.dpToPx(14)));
        optDimensionsTogglesList.setAdapter(new DimensionsAdapter());
        // A non-scrolling manager lets the list lay out all its rows inside the outer
        // NestedScrollView.
        optDimensionsTogglesList.setLayoutManager(new NoScrollLinearLayoutManager(context));
        headersSection.setTitle(R.string.headers_organization);
        visibleHeadersSection.setTitle(R.string.visible_headers);
        visitSection.setTitle(R.string.scheduled_visits);
        observationsSection.setTitle(R.string.observations);
        dimensionsSection.setTitle(R.string.dimensions);
        dimensionsTogglesList.addItemDecoration(new SpacingDecoration(0, (int) UnitUtils.dpToPx(14)));
        dimensionsTogglesList.setAdapter(new DimensionsAdapter());
        dimensionsTogglesList.setLayoutManager(new NoScrollLinearLayoutManager(context));
        choicesSection.setTitle(R.string.observation_choices);
        choicesTogglesList.addItemDecoration(new SpacingDecoration(0, (int) UnitUtils.dpToPx(14)));
        choicesTogglesList.setAdapter(new ChoicesAdapter());
        choicesTogglesList.setLayoutManager(new NoScrollLinearLayoutManager(context));
        dateSection.setTitle(R.string.visit_date);
        unitSystemSection.setTitle(R.string.measurement_units);
        showResults.setOnClickListener(v -> onShowResults());
    }

    /**
     * Only the scroll column and button are hidden; the app bar stays visible.
     */
    public void hide() {
        scroll.setVisibility(GONE);
        showResults.setVisibility(GONE);
    }

    public void show() {
        scroll.setVisibility(VISIBLE);
        showResults.setVisibility(VISIBLE);
    }

    /**
     * Besides wiring component callbacks, storing the presenter here is what the adapter lambdas,
     * text watcher and button handler read later.
     */
    public void attach(FiltersPresenter presenter) {
        this.presenter = presenter;

        plotToggles.setOnToggle(presenter::selectPlotOrder);
        orderHeaders.attach(presenter);
        visibleHeadersToggles.setOnToggle(presenter::selectVisibleHeader);
        visibleHeadersToggles.setOnExpand(presenter::expandVisibleHeaders);
        visitToggles.setOnToggle(presenter::selectVisit);
        visitToggles.setOnExpand(presenter::expandVisits);
        observations.attach(presenter);
        dateInput.attach(presenter);
        // Row and column filters take the same six callbacks in the same order: add single number,
        // add range, delete number, delete range, number changed, range changed.
        plotRowFilter.setCallbacks(
                presenter::addRowNumberInput,
                presenter::addRowRangeInput,
                presenter::deleteRowNumberInput,
                presenter::deleteRowRangeInput,
                presenter::onRowValueChange,
                presenter::onRowValueRangeChange
        );
        plotColumnFilter.setCallbacks(
                presenter::addColumnNumberInput,
                presenter::addColumnRangeInput,
                presenter::deleteColumnNumberInput,
                presenter::deleteColumnRangeInput,
                presenter::onColumnValueChange,
                presenter::onColumnValueRangeChange
        );
        unitsView.attach(presenter);
    }

    /**
     * Every section is refreshed from the one snapshot; the presenter is expected to call this
     * after each change it applies.
     */
    void update(OverviewFilters filters) {
        plotToggles.update(getResources().getString(R.string.plots_order), filters.plotOrderAdapter);
        // Setting the text only when it differs avoids re-firing the watcher, which would send the
        // same value straight back to the presenter and replace the text the user is editing.
        if (!filters.plotName.equals(plotNameSearch.getText().toString())) {
            plotNameSearch.setText(filters.plotName);
        }
        // The optional dimensions section is hidden entirely when there are zero dimension rows,
        // while its count badge shows only selected dimensions.
        ViewUtils.setVisible(optDimensionsSection, filters.optDimFilters.countDimRows() > 0);
        optDimensionsSection.setFiltersCount(filters.optDimFilters.countSelectedDims());
        // The casts match the adapter types set in the constructor; each update replaces the
        // adapter's data and redraws every row.
        if (optDimensionsTogglesList.getAdapter() != null) {
            ((DimensionsAdapter) optDimensionsTogglesList.getAdapter()).update(filters.optDimFilters);
        }
        orderHeaders.update(filters);
        visibleHeadersSection.setFiltersCount(filters.countVisibleHeaders());
        // Passes null as the first argument, where the plot toggles get a label string; the
        // section header above supplies the title here.
        visibleHeadersToggles.update(null, filters.visibleHeadersAdapter);
        // Visits section and toggles share one condition, which also controls the date section
        // further down.
        ViewUtils.setVisible(visitSection, filters.canFilterVisits());
        ViewUtils.setVisible(visitToggles, filters.canFilterVisits());
        visitSection.setFiltersCount(filters.countSelectedVisits());
        visitToggles.update(null, filters.visitsAdapter);
        observationsSection.setFiltersCount(filters.countSelectedMMs());
        observations.update(filters);
        dimensionsSection.setFiltersCount(filters.dimFilters.countSelectedDims());
        if (dimensionsTogglesList.getAdapter() != null) {
            ((DimensionsAdapter) dimensionsTogglesList.getAdapter()).update(filters.dimFilters);
        }
        ViewUtils.setVisible(choicesSection, filters.hasChoices());
        choicesSection.setFiltersCount(filters.countSelectedChoices());
        if (choicesTogglesList.getAdapter() != null) {
            ((ChoicesAdapter) choicesTogglesList.getAdapter()).update(filters);
        }
        ViewUtils.setVisible(dateSection, filters.canFilterVisits());
        dateInput.setSelectedDate(filters.date);
        // Row and column filters receive the current single values and ranges separately, with
        // their label string from resources.
        plotRowFilter.update(
                getContext().getString(R.string.rows_max_n),
                filters.getSelectedPlotRows(),
                filters.getSelectedPlotRowRanges()
        );
        plotColumnFilter.update(
                getContext().getString(R.string.columns_max_n),
                filters.getSelectedPlotColumns(),
                filters.getSelectedPlotColumnRanges()
        );
        unitsView.update(filters);
        // The section stays visible while a unit search term is set even if nothing matches: zero
        // matching items with term "x" keeps it shown, zero with an empty term hides it.
        unitSystemSection.setVisibility(
                filters.countVisibleMMsForUnit() != 0 || !filters.getMMSearchTermForUnit().isEmpty()
                        ? VISIBLE : GONE
        );
    }

    /**
     * Converts the editable text to a String before passing it on.
     */
    void onPlotNameSearchChanged(CharSequence searchTerm) {
        presenter.onPlotNameChanged(searchTerm.toString());
    }

    void onShowResults() {
        presenter.onDone();
    }

    // Lists sit inside the outer scroll view, so they never scroll on their own.
    private static class NoScrollLinearLayoutManager extends LinearLayoutManager {
        /**
         * Fixed vertical, non-reversed orientation, matching the disabled vertical scrolling
         * below.
         */
        NoScrollLinearLayoutManager(Context context) {
            super(context, RecyclerView.VERTICAL, false);
        }

        @Override
        public boolean canScrollVertically() {
            return false;
        }
    }

    /**
     * One ToggleListView row per dimension row of a DimFilters; it passes its DimFilters instance
     * back to the presenter so the presenter can tell which of the two dimension lists was
     * touched.
     */
    private class DimensionsAdapter extends RecyclerView.Adapter<SingleViewHolder> {
        /**
         * Null until the first update; getItemCount reports zero meanwhile.
         */
        private OverviewFilters.DimFilters filters;

        void update(OverviewFilters.DimFilters filters) {
            this.filters = filters;
            // A full data-set change rebinds every row, so positions captured in the row lambdas
            // stay current.
            this.notifyDataSetChanged();
        }

        @NonNull
        @Override
        public SingleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Rows are built in code with MATCH_PARENT width and WRAP_CONTENT height, so each row
            // grows with its toggles.
            ToggleListView view = new ToggleListView(parent.getContext(), null);
            view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            return new SingleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull SingleViewHolder holder, int position) {
            // Each bind replaces the row's expand and toggle handlers; the lambdas capture the
            // bound position and read the filters field when invoked.
            ToggleListView view = (ToggleListView) holder.itemView;
            view.update(filters.dm(position), filters.dimAdapter(position));
            view.setOnExpand(() -> {
                // Rows can be bound before attach, so the presenter is checked at the time of each
                // callback.
                if (presenter != null) {
                    presenter.expandDimensionMeta(filters, position);
                }
            });
            view.setOnToggle(index -> {
                if (presenter != null) {
                    // Sends the dimension row position plus the index of the toggle that was
                    // tapped within that row.
                    presenter.selectDimension(filters, position, index);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Returns zero when no filters are set yet, so the list stays empty until the first
            // update.
            return filters == null ? 0 : filters.countDimRows();
        }
    }

    /**
     * One ToggleListView row per observation item that has choices; unlike DimensionsAdapter it
     * holds the whole OverviewFilters, and its presenter calls carry only positions.
     */
    private class ChoicesAdapter extends RecyclerView.Adapter<SingleViewHolder> {
        private OverviewFilters filters;

        void update(OverviewFilters filters) {
            this.filters = filters;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public SingleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ToggleListView view = new ToggleListView(parent.getContext(), null);
            view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            return new SingleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull SingleViewHolder holder, int position) {
            ToggleListView view = (ToggleListView) holder.itemView;
            // The row label and toggle adapter both come from the filters, looked up by the same
            // row position.
            view.update(filters.choiceMM(position), filters.choicesAdapter(position));
            view.setOnExpand(() -> {
                if (presenter != null) {
                    // Expanding uses only the row position; the presenter resolves which choice
                    // list it refers to.
                    presenter.expandChoiceList(position);
                }
            });
            view.setOnToggle(index -> {
                if (presenter != null) {
                    // Sends the choice row position plus the index of the toggled choice within
                    // it.
                    presenter.selectChoice(position, index);
                }
            });
        }

        @Override
        public int getItemCount() { return filters == null ? 0 : filters.countChoiceMMs(); }
    }
}
