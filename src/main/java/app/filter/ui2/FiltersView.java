/*
 * Builds the filters screen from the view_observations_filters layout, looks up its child views
 * and sets their titles. bindPresenter routes each widget's callbacks to FiltersPresenter methods.
 * bindFilters, which the presenter calls on every refresh, pushes the whole MeasurementFilterModel
 * back into every section. Three RecyclerViews sit inside a NestedScrollView with layout managers
 * that cannot scroll; two of them share FilterSectionAdapter, whose flag picks the required groups
 * or the dimension groups, and the third lists measurements through ObservationsAdapter.
 * bindPresenter must run before any text change or apply tap, because those paths use presenter
 * directly.
 */
package app.filter.ui2;

import app.valdalor.SpacingDecoration;

import app.chart.DimensionMetaFilterData;
import com.belvania.fieldtrials.utils.UnitUtils;
import app.messages.android.FilterViewHolder;
import com.belvania.fieldtrials.utils.ViewUtils;
import app.trial.MeasurementFilterModel;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class FiltersView extends LinearLayout {

    /**
     * Null until bindPresenter. The adapters read it through presenterOf and check for null; the
     * search and apply handlers do not check.
     */
    private FiltersPresenter presenter;
    private final EditText searchField;
    private final ToggleListView toggleList;
    private final OrderHeadersView headersView;
    private final ToggleListView toggleGroup;
    private final NestedScrollView scrollView;
    private final FilterObservationsView observationsFilter;
    private final FilterDateView dateFilter;
    private final PlotRowColumnFilterView rowFilter;
    private final PlotRowColumnFilterView columnFilter;
    private final AppCompatButton applyButton;
    private final ObservationsUnitsView unitsView;
    private final RecyclerView cropList;
    private final RecyclerView unitsList;
    private final RecyclerView listView;
    private final TextView emptyText;
    private final FilterSectionView filtersSection;
    private final FilterSectionView summarySection;
    private final FilterSectionView orderSection;
    private final FilterSectionView statusSection;
    private final FilterSectionView rowsSection;
    private final FilterSectionView unitsSection;
    private final FilterSectionView cropSection;
    private final FilterSectionView plotsSection;
    private final FilterSectionView footerSection;
    /**
     * Public so FiltersPresenter.createView can attach its navigation listener.
     */
    public AppBarView appBar;
    /**
     * Every findViewById below depends on view_observations_filters being inflated into this
     * LinearLayout first; an id missing from that layout leaves its field null.
     */
    public FiltersView(Context context, AttributeSet attr) {
        super(context, attr);
        setOrientation(VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        setBackgroundResource(R.color.bg_screen);
        View.inflate(context, R.layout.view_observations_filters, this);

        appBar = findViewById(R.id.appBar);
        scrollView = findViewById(R.id.scrollView);
        plotsSection = findViewById(R.id.plotsSection);
        toggleList = findViewById(R.id.toggleList);

        rowFilter = findViewById(R.id.rowFilter);

        columnFilter = findViewById(R.id.columnFilter);

        emptyText = findViewById(R.id.emptyText);

        searchField = findViewById(R.id.searchField);
        statusSection = findViewById(R.id.statusSection);
        listView = findViewById(R.id.listView);
        summarySection = findViewById(R.id.summarySection);
        headersView = findViewById(R.id.headersView);
        rowsSection = findViewById(R.id.rowsSection);
        toggleGroup = findViewById(R.id.toggleGroup);
        filtersSection = findViewById(R.id.filtersSection);
        observationsFilter = findViewById(R.id.observationsFilter);
        cropSection = findViewById(R.id.cropSection);
        cropList = findViewById(R.id.cropList);
        unitsSection = findViewById(R.id.unitsSection);
        unitsList = findViewById(R.id.unitsList);
        orderSection = findViewById(R.id.orderSection);
        dateFilter = findViewById(R.id.dateFilter);
        footerSection = findViewById(R.id.footerSection);
        unitsView = findViewById(R.id.unitsView);
        applyButton = findViewById(R.id.applyButton);
        appBar.setTitle(R.string.filters_title);
        plotsSection.setTitle(R.string.title_plot_filters);
        searchField.setHint(R.string.plot_name_hint);
        // Fires after every change, including setText from bindFilters, and forwards the full text
        // to the presenter.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onSearchTyped(s);
            }
        });
        statusSection.setTitle(R.string.required_fields_title);
        // Spacing is 14dp converted to pixels, the same value the other two lists use.
        listView.addItemDecoration(new SpacingDecoration(0, (int) UnitUtils.dpToPx(14f)));
        // Required-field groups: bindFilters binds this adapter with the flag set to true.
        listView.setAdapter(new FilterSectionAdapter());
        // This layout manager reports no vertical scrolling, so scrolling is left to the outer
        // NestedScrollView.
        listView.setLayoutManager(new NonScrollingLayoutManager(context));
        summarySection.setTitle(R.string.title_measurement_filters);
        summarySection.setSubtitle(R.string.subtitle_measurement_filters);
        rowsSection.setTitle(R.string.heading_order_crop);
        filtersSection.setTitle(R.string.crop_filters_title);
        cropSection.setTitle(R.string.category_crop);
        cropList.addItemDecoration(new SpacingDecoration(0, (int) UnitUtils.dpToPx(14f)));
        // Crop dimension groups: bound with the flag set to false, so the same adapter class reads
        // the dimension lists.
        cropList.setAdapter(new FilterSectionAdapter());
        cropList.setLayoutManager(new NonScrollingLayoutManager(context));
        unitsSection.setTitle(R.string.title_observation_filters);

        unitsList.addItemDecoration(new SpacingDecoration(0, (int) UnitUtils.dpToPx(14f)));
        // One row per measurement in the model.
        unitsList.setAdapter(new ObservationsAdapter());
        unitsList.setLayoutManager(new NonScrollingLayoutManager(context));
        orderSection.setTitle(R.string.heading_filter_list);
        footerSection.setTitle(R.string.action_apply);


        // Apply only asks the presenter to navigate back.
        applyButton.setOnClickListener(this::onApplyClicked);

    }

    /**
     * Lets the inner adapters reach the presenter; returns null before bindPresenter.
     */
    static FiltersPresenter presenterOf(FiltersView view) {
        return view.presenter;
    }

    private void onApplyClicked(View view) {
        onSearchRequested();
    }

    /**
     * Called by FiltersPresenter.createView before its first refreshView; from here on each widget
     * calls into this presenter.
     */
    public void bindPresenter(FiltersPresenter presenter) {
        this.presenter = presenter;
        toggleList.setOnToggle(sourceIndex -> presenter.toggleRow(sourceIndex));
        headersView.attachPresenter(presenter);
        toggleGroup.setOnToggle(propertyId -> presenter.toggleColumn(propertyId));
        // Expanding the toggle group calls resetFilters, which toggles show-all on the model.
        toggleGroup.setOnExpand(() -> presenter.resetFilters());
        observationsFilter.setListener(presenter);
        dateFilter.setListener(presenter);
        // The six callbacks are positional. For rowFilter they are, in order: add a sort order,
        // add a range start, remove a sort order, remove a range start, set a sort-order value and
        // set a range-start range. These match the lists rowFilter is bound to in bindFilters.
        rowFilter.setCallbacks(presenter::onResetPlots, presenter::onResetRows, presenter::setRowFilter, presenter::setPlotFilter, presenter::setColumnValue, presenter::setColumnRange);
        // columnFilter follows the same positional pattern over the sort-index and range-end
        // lists: add each, remove each, then set a value and a range.
        columnFilter.setCallbacks(presenter::onClearRows, presenter::onClearColumns, presenter::onRowToggle, presenter::onColumnToggle, presenter::setRowValue, presenter::setRowRangeValue);
        unitsView.setListener(presenter);
    }

    /**
     * Used while no model is loaded; hides the scrolling content and the apply button.
     */
    public void hideContent() {
        scrollView.setVisibility(View.GONE);
        applyButton.setVisibility(View.GONE);
    }

    /**
     * Requires bindPresenter to have run, since presenter is used without a check.
     */
    void onSearchTyped(CharSequence s) {
        presenter.setSearchText(s.toString());
    }

    void onSearchRequested() {
        presenter.requestSearch();
    }

    public void showContent() {
        scrollView.setVisibility(View.VISIBLE);
        applyButton.setVisibility(View.VISIBLE);
    }

    /**
     * Rebinds every section from the model on each presenter refresh. The adapters call
     * notifyDataSetChanged, so every list row is rebuilt.
     */
    void bindFilters(MeasurementFilterModel filters) {
        toggleList.bind(getResources().getString(R.string.sort_order_title), filters.createSortOptions());
        // Writing only when the text differs matters. setText fires the watcher, which calls
        // setSearchText and rebinds again; on that second pass the texts match, so the cycle
        // stops.
        if (!filters.getPlotName().equals(searchField.getText().toString()))
        {
            searchField.setText(filters.getPlotName());
        }

        // statusSection is shown only when the model has required fields, and its count is the
        // number of selected required ones.
        ViewUtils.setVisible(statusSection, filters.hasRequired());
        statusSection.setFiltersCount(filters.countSelectedRequired());
        // The adapters were set in the constructor; the null check only guards the cast result.
        FilterSectionAdapter adapter = (FilterSectionAdapter) listView.getAdapter();
        if (adapter != null)
        {

            adapter.bindData(filters, true);
        }

        headersView.updateFilters(filters);
        // rowsSection, toggleGroup and, further down, orderSection all follow needsVisitSelection.
        ViewUtils.setVisible(rowsSection, filters.needsVisitSelection());
        ViewUtils.setVisible(toggleGroup, filters.needsVisitSelection());
        rowsSection.setFiltersCount(filters.getSelectedIdCount());
        toggleGroup.bind(null, filters.createRowNames());
        filtersSection.setFiltersCount(filters.getSelectedCount());
        observationsFilter.bind(filters);
        cropSection.setFiltersCount(filters.countSelectedDimensions());
        FilterSectionAdapter cropAdapter = (FilterSectionAdapter) cropList.getAdapter();
        if (cropAdapter != null)
        {

            cropAdapter.bindData(filters, false);
        }
        // Hidden when the model has no measurements, the same count ObservationsAdapter uses for
        // its rows.
        ViewUtils.setVisible(unitsSection, filters.getMeasurementCount() > 0);
        unitsSection.setFiltersCount(filters.countSelectedChoices());
        ObservationsAdapter unitsAdapter = (ObservationsAdapter) unitsList.getAdapter();
        if (unitsAdapter != null)
        {

            unitsAdapter.bindData(filters);
        }
        ViewUtils.setVisible(orderSection, filters.needsVisitSelection());
        dateFilter.setSelectedDate(filters.getSourceSettings());
        // rowFilter shows sort orders with range starts and columnFilter shows sort indexes with
        // range ends, matching the callbacks wired in bindPresenter.
        rowFilter.bind(getContext().getString(R.string.orders_list_title), filters.getSortOrders(), filters.getRangeStarts());
        columnFilter.bind(getContext().getString(R.string.filter_order_title), filters.getSortIndexes(), filters.getRangeEnds());
        unitsView.bind(filters);
        // Hidden only when no terms match and the term is empty. A count of 0 with term "" hides
        // it; a count of 0 with term "ab" still shows it.
        footerSection.setVisibility(filters.getTermMatchCount() == 0 && filters.getMeasureTerm().isEmpty() ? View.GONE : View.VISIBLE);
    }


    /**
     * Adapter with one ToggleListView per measurement; it reports zero rows until bindData
     * supplies a model.
     */
    private class ObservationsAdapter extends RecyclerView.Adapter {
        private MeasurementFilterModel filters;

        /**
         * The listeners capture position at bind time. Each model change leads to
         * notifyDataSetChanged, so rows are rebound with fresh positions.
         */
        public void bindRow(final FilterViewHolder holder, int position) {
            final ToggleListView row = (ToggleListView)holder.itemView;
            row.bind(filters.getMeasurementName(position), filters.getRowSource(position));
            row.setOnExpand(() -> this.onExpandRow(position));
            row.setOnToggle(which -> this.onToggleRow(position, which));
        }

        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Rows are built in code: full width, with height wrapping the content.
            View row = new ToggleListView(parent.getContext(), null);
            row.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new FilterViewHolder(row);
        }

        void bindData(MeasurementFilterModel selected)
        {
            this.filters = selected;

            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            if (this.filters == null)
            {
                return 0;
            }
            return filters.getMeasurementCount();
        }


        /**
         * Does nothing when no presenter is bound yet.
         */
        private void onToggleRow(int index, Integer which) {

            // Row position goes first and the toggled value second, in the order toggleChecked
            // receives them.
            if(presenterOf(FiltersView.this) != null) presenterOf(FiltersView.this).toggleChecked(index, which);
        }

        /**
         * Expanding a row toggles that measurement's expansion through the presenter, which then
         * rebinds the list.
         */
        private void onExpandRow(int index) {

            if(presenterOf(FiltersView.this) != null) presenterOf(FiltersView.this).toggleExpanded(index);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRow((FilterViewHolder)holder, position);
        }


    }


    /**
     * Shared by the required-field list and the crop list. expanded picks which model lists are
     * read: true uses the required keys and groups, false the dimension keys and groups.
     */
    private class FilterSectionAdapter extends RecyclerView.Adapter {
        private MeasurementFilterModel filters;
        /**
         * Boxed flag that starts false and is replaced on every bindData.
         */
        private Boolean expanded = false;


        /**
         * The title and section come from the same list at the same index. Expanding passes the
         * section object to applyPick; toggling passes the index, the item id and the flag to
         * setDimensionChecked.
         */
        public void bindItem(final FilterViewHolder holder, final int index) {
            ToggleListView row = (ToggleListView) holder.itemView;

            String title = (this.expanded ? this.filters.getRequiredKey(index) : this.filters.getDimensionKey(index));
            DimensionMetaFilterData section = this.expanded ? this.filters.getRequiredGroup(index) : this.filters.getDimensionGroup(index);
            row.bind(title, section.getFilterSource());
            row.setOnExpand(() -> this.onSectionExpand(section));
            row.setOnToggle(itemId -> this.onPlotToggle(index, itemId));
        }

        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View row = new ToggleListView(parent.getContext(), null);
            row.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new FilterViewHolder(row);
        }

        void bindData(MeasurementFilterModel selected, Boolean expand)
        {
            this.expanded = expand;
            this.filters = selected;

            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            if (this.filters == null)
            {
                return 0;
            }

            // Zero before bindData; otherwise the size of whichever list the flag selects.
            return this.expanded ? filters.getRequiredCount() : filters.getDimensionCount();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((FilterViewHolder)holder, position);
        }



        private void onSectionExpand(DimensionMetaFilterData filterData) {

            if(presenterOf(FiltersView.this) != null) presenterOf(FiltersView.this).applyPick(filterData);
        }

        private void onPlotToggle(int index, Integer itemId) {

            // The flag becomes the presenter's isChecked argument and tells it which list the
            // index refers to.
            if(presenterOf(FiltersView.this) != null) presenterOf(FiltersView.this).setDimensionChecked(index, itemId, this.expanded);
        }

    }

    /**
     * LinearLayoutManager that refuses vertical scrolling, so scrolling is left to the outer
     * NestedScrollView.
     */
    private static class NonScrollingLayoutManager extends LinearLayoutManager {

        NonScrollingLayoutManager(final Context context) {
            // Vertical orientation, not reversed.
            super(context, VERTICAL, false);
        }

        @Override
        public boolean canScrollVertically() {
            return false;
        }
    }

}
