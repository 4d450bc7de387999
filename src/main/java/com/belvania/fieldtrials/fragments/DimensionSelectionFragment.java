/*
 * Lets the user pick one value for each dimension of a dataset, shows how many plots and required
 * measurements match the selection, and starts measuring with those values. A background loader
 * builds a State (dataset, trial, schedule, one DimensionSelection per dimension); onLoadFinished
 * hands its selections to the list adapter. Each spinner or date change mutates the selection in
 * place, then reloads the extras matching the exact selection and recounts plots and measurements.
 * The list footer edits the comment and photo extras, which are saved asynchronously against the
 * current selection unless the trial is a preview.
 */
package com.belvania.fieldtrials.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.activities.MeasurementActivity;
import com.belvania.fieldtrials.activities.base.BaseActivity;
import com.belvania.fieldtrials.backend.db.dao.BaseDao;
import com.belvania.fieldtrials.backend.db.dao.DatasetDao;
import com.belvania.fieldtrials.backend.db.dao.DimensionDao;
import com.belvania.fieldtrials.backend.db.dao.DimensionMetaDao;
import com.belvania.fieldtrials.backend.db.dao.ExtraDao;
import com.belvania.fieldtrials.backend.db.dao.PlotDao;
import com.belvania.fieldtrials.backend.db.dao.ScheduledVisitObservationDao;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.DimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Extra;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.backend.db.models.Plot;
import com.belvania.fieldtrials.backend.db.models.Trial;
import com.belvania.fieldtrials.backend.db.models.User;
import com.belvania.fieldtrials.fragments.base.BaseFragment;
import app.media.FileManager;
import app.media.MediaProvider;
import com.belvania.fieldtrials.measurement.ExtraPhotosAdapter;
import com.belvania.fieldtrials.measurement.ExtrasContainer;
import com.belvania.fieldtrials.utils.Dao;
import com.belvania.fieldtrials.utils.FormattingUtils;
import com.belvania.fieldtrials.utils.LogUtils;
import com.belvania.fieldtrials.utils.ViewUtils;
import com.belvania.fieldtrials.views.adapters.HeaderFooterAdapter;
import com.belvania.fieldtrials.views.adapters.RecyclerArrayAdapter;
import com.belvania.fieldtrials.views.loaders.DatabaseLoader;
import com.belvania.fieldtrials.views.widgets.helpers.Choice;
import com.belvania.fieldtrials.views.widgets.helpers.IdOrDate;
import com.belvania.fieldtrials.views.widgets.measurement.DateWidget;
import com.belvania.fieldtrials.views.widgets.measurement.SpinnerWidget;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DimensionSelectionFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<DimensionSelectionFragment.State> {

    public static final String TAG = "DimensionSelection";
    /**
     * Identifies the single loader; restartLoader with the same id replaces the previous load.
     */
    private static final int LOADER_ID = 1100;
    private static final String ARG_DATASET_ID = "dataset_id";
    private static final String ARG_INITIAL_FILTERS = "initial_filters";
    /**
     * Request code for MeasurementActivity; its result, whatever the outcome, triggers a reload so
     * counts reflect newly taken measurements.
     */
    private static final int REQUEST_REFRESH = 1;

    // views
    private TextView previewWarning;
    private RecyclerView itemList;
    private Button startButton;
    private TextView plotCountLabel;

    // database
    private PlotDao plotDao;
    private DimensionDao dimensionDao;
    private ExtraDao extraDao;

    // adapters
    private ExtraPhotosAdapter photosAdapter;
    private DimensionSelectionListAdapter itemListAdapter;

    // state
    private String datasetId;
    /**
     * Null until the first load finishes; most helpers below return early or are skipped while it
     * is null. Survives configuration changes because the instance is retained.
     */
    private State state;
    /**
     * Positional: entry i applies to the i-th dataset dimension meta, and only where no previous
     * selection exists for it.
     */
    private List<IdOrDate> initialFilters;

    public static DimensionSelectionFragment newInstance(String datasetId, ArrayList<IdOrDate> initialFilters) {
        DimensionSelectionFragment fragment = new DimensionSelectionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DATASET_ID, datasetId);
        args.putParcelableArrayList(ARG_INITIAL_FILTERS, initialFilters);
        fragment.setArguments(args);
        // Retaining the instance keeps state, datasetId and the DAOs across rotation, which is
        // what lets onActivityCreated skip the loader when state is already set.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            datasetId = getArguments().getString(ARG_DATASET_ID);
            initialFilters = getArguments().getParcelableArrayList(ARG_INITIAL_FILTERS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dimension_selection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        previewWarning = (TextView) view.findViewById(R.id.preview_warning);
        itemList = (RecyclerView) view.findViewById(R.id.item_list);
        plotCountLabel = (TextView) view.findViewById(R.id.plot_count);
        startButton = (Button) view.findViewById(R.id.button_start);
        startButton.setOnClickListener(v -> onStartClicked());

        photosAdapter = new ExtraPhotosAdapter(getActivity());
        // On a retained instance the old extras are pushed into the new photo adapter before the
        // list is built, so photos show without reloading.
        if (state != null && state.extras != null) {
            photosAdapter.setExtras(state.extras);
        }

        itemListAdapter = new DimensionSelectionListAdapter(this, photosAdapter);
        itemList.setAdapter(itemListAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            plotDao = (PlotDao) getDao(Plot.class);
            dimensionDao = (DimensionDao) getDao(Dimension.class);
            extraDao = (ExtraDao) getDao(Extra.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        // First creation starts the loader; the recalculation here returns at once because both
        // recalculate helpers bail out while state is null.
        if (state == null) {
            recalculateDimensionDependantData();
            getLoaderManager().initLoader(LOADER_ID, null, this);
        } else {
            // Retained instance: replays the existing state into the freshly inflated views
            // instead of querying again. The null loader is fine since onLoadFinished ignores it.
            onLoadFinished(null, state);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_REFRESH) {
            // Coming back from measuring, reload everything; onCreateLoader passes the current
            // selections so the user's choices are kept.
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        } else if (requestCode == 1000) {
            // result of the photo capture started through MediaProvider
            switch (resultCode) {
                case Activity.RESULT_OK:
                    LogUtils.i(TAG, "Successfully captured photo");
                    itemListAdapter.onPhotoCaptured();
                    break;
                case Activity.RESULT_CANCELED:
                    LogUtils.i(TAG, "capture photo cancelled");
                    break;
                default:
                    LogUtils.i(TAG, "Unable to capture photo");
                    showToast(R.string.photo_capture_error_general);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public Loader<DimensionSelectionFragment.State> onCreateLoader(int id, Bundle args) {
        // Keys are dataset dimension meta ids. The IdOrDate objects are the live ones from the
        // current items, so the reloaded list starts from what the user last picked.
        Map<String, IdOrDate> previousSelections = state != null ? state.getSelections() : new HashMap<>();
        return new DimensionMetaListLoader(
                getBaseActivity(), datasetId, initialFilters, previousSelections);
    }

    @Override
    public void onLoadFinished(Loader<DimensionSelectionFragment.State> loader, DimensionSelectionFragment.State state) {
        this.state = state;

        if (state.isPreview()) {
            previewWarning.setVisibility(View.VISIBLE);
        } else {
            previewWarning.setVisibility(View.GONE);
        }

        // The adapter shares the DimensionSelection objects with state, so edits made through the
        // widgets are visible through state.getSelections().
        itemListAdapter.setItems(state.selections);

        // Extras are fetched only when the state has none, so extras kept on a retained state are
        // not overwritten by a query.
        if (state.extras == null) {
            refreshExtras();
        }
        recalculateDimensionDependantData();
    }

    @Override
    public void onLoaderReset(Loader<DimensionSelectionFragment.State> loader) {

    }

    private void onStartClicked() {
        if (state == null) return;

        // One IdOrDate per dimension in list order, including dimensions still without a value;
        // MeasurementActivity receives them under "dimension_ids".
        ArrayList<IdOrDate> dimensionIds = Lists.newArrayList(itemListAdapter.getDimensionIds());
        LogUtils.i(TAG, "starting measurements for: " + LogUtils.serializeObject(Lists.newArrayList(Iterables.transform(dimensionIds, id -> id.getString()))));

        Intent measurement = new Intent(getContext(), MeasurementActivity.class);
        measurement.putExtra("dataset_id", datasetId);
        measurement.putParcelableArrayListExtra("dimension_ids", dimensionIds);
        // Started for a result so REQUEST_REFRESH can reload the counts afterwards.
        startActivityForResult(measurement, REQUEST_REFRESH);
    }

    private void recalculateDimensionDependantData() {
        recalculatePlotCount();
        recalculateMissingMeasurementCounts();
    }

    /**
     * Searches extras whose dimensions match this exact list of values; setExtras then adds a
     * default Extra when none match, so the footer always has something to edit. Skipped when the
     * list is empty or the DAO is not yet obtained.
     */
    private void refreshExtras() {
        ImmutableList<IdOrDate> dimensionIds = itemListAdapter.getDimensionIds();
        if (extraDao != null && dimensionIds != null && !dimensionIds.isEmpty()) {
            extraDao.inTransactionAsync(
                    () -> extraDao.searchExact(state.dataset, dimensionIds),
                    extras -> itemListAdapter.setExtras(extras));
        }
    }

    private void recalculatePlotCount() {
        if (plotDao == null || state == null) return;

        List<IdOrDate> dimensionIds = itemListAdapter.getDimensionIds();
        // The count query runs inside a transaction off the UI path; the callback writes the
        // formatted number into the label. The null third argument passes no further constraint to
        // queryPlots.
        plotDao.inTransactionAsync(
                () -> plotDao.queryPlots(state.dataset, dimensionIds, null).countOf(),
                count -> {
                    plotCountLabel.setText(FormattingUtils.formatNumber(count));
                }
        );
    }

    /**
     * Fills per-choice totals and taken counts on every item, then repaints only the choice lists.
     * Selections without a value are left out of the filters, so an unselected dimension does not
     * narrow the counts.
     */
    private void recalculateMissingMeasurementCounts() {
        if (dimensionDao == null || state == null) return;

        // Create list of filters that have a value
        List<Pair<DatasetDimensionMeta, IdOrDate>> filters = new ArrayList<>();
        for (DimensionSelection dim : itemListAdapter.getItems()) {
            if (!dim.getValue().isEmpty()) {
                filters.add(new Pair<>(dim.datasetDimensionMeta, dim.getValue()));
            }
        }

        // calculate the remaining required measurements grouped by filter value
        DatasetDao datasetDao;
        try {
            datasetDao = (DatasetDao) getDao(Dataset.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        // Built once from the current filters and reused for every dimension below.
        DatasetDao.MeasurementsCounter counter = datasetDao.new MeasurementsCounter(state.dataset, filters);

        for (DimensionSelection dim : itemListAdapter.getItems()) {
            // The required observation count depends only on the dataset and schedule, so every
            // item gets the same obsCount; per-choice variation comes from the multipliers.
            dim.obsCount = state.scheduled.countRequired(state.dataset);
            dim.measurementMultipliers = counter.getMultipliersByDimensionId(dim.datasetDimensionMeta);

            try {
                dim.takenMeasurementCounts = datasetDao.countRequiredMeasurementsTakenByDimId(
                        state.dataset, dim.datasetDimensionMeta, filters, state.scheduled, state.dmToPlotOrder);

            } catch (SQLException e) {
                // On failure the item gets an empty map, so populateView finds no taken count and
                // leaves each choice's countTaken unchanged.
                LogUtils.e(TAG, "error calculating takenMeasurementCounts", e);
                dim.takenMeasurementCounts = new HashMap<>();
            }
        }

        // The UPDATE_CHOICES payload makes populateView rebuild the choice counts without
        // resetting the label or selection.
        itemListAdapter.notifyItemRangeChanged(0, itemListAdapter.getItemCount(), DimensionSelectionListAdapter.UPDATE_CHOICES);
    }

    /**
     * Result of one load plus the extras (comments and photos) inherited from ExtrasContainer;
     * kept across configuration changes with the fragment.
     */
    static class State extends ExtrasContainer {
        ScheduledVisitObservationDao.ScheduledObservations scheduled;
        Dataset dataset;
        Trial trial;
        /**
         * Passed to countRequiredMeasurementsTakenByDimId together with the schedule; filled from
         * the trial id during load.
         */
        Map<String, Integer> dmToPlotOrder;
        List<DimensionSelection> selections;

        @Override
        protected Extra instantiateNewExtra() {
            FieldTrialsApplication application = (FieldTrialsApplication) FieldTrialsApplication.getInstance();
            User user = FieldTrialsApplication.getCurrentUser();
            return new Extra(dataset, user);
        }

        /**
         * Maps dataset dimension meta id to the selection object itself, not a copy, so later
         * widget edits show through the map.
         */
        Map<String, IdOrDate> getSelections() {
            Map<String, IdOrDate> result = new HashMap<>();

            for (DimensionSelection selection : selections) {
                result.put(selection.datasetDimensionMeta.getId(), selection.value);
            }

            return result;
        }

        boolean isPreview() {
            // Needs trial to be set, which load always does before the state is delivered.
            return trial.isPreview();
        }
    }

    /**
     * One row of the list: a dimension and the value chosen for it. The value reference is final
     * but the IdOrDate is mutated in place by the widget listeners.
     */
    static class DimensionSelection {
        final DatasetDimensionMeta datasetDimensionMeta;
        final IdOrDate value;
        /**
         * Choice value to multiplier, filled by recalculateMissingMeasurementCounts; populateView
         * multiplies it by obsCount for the choice total.
         */
        Map<String, Long> measurementMultipliers;
        Map<String, Long> takenMeasurementCounts;
        int obsCount;

        DimensionSelection(DatasetDimensionMeta ddm, IdOrDate initialFilter) {
            datasetDimensionMeta = ddm;

            // Without an initial filter a date dimension starts at the current date and any other
            // dimension starts empty. For example a date meta with no filter shows today, while a
            // choice meta shows no selection.
            if (initialFilter == null) {
                value = IdOrDate.noValue();
                if (ddm.isDate()) {
                    value.setDate(new Date());
                }
            } else {
                value = initialFilter;
            }
        }

        public IdOrDate getValue() {
            return value;
        }
    }

    static class DimensionSelectionViewHolder extends RecyclerArrayAdapter.ViewHolder {
        private final SpinnerWidget spinnerWidget;
        private final DateWidget dateWidget;

        DimensionSelectionViewHolder(View itemView) {
            super(itemView);
            spinnerWidget = (SpinnerWidget) itemView.findViewById(R.id.spinner_widget);
            dateWidget = (DateWidget) itemView.findViewById(R.id.date_widget);
        }
    }

    /**
     * Wraps the list header: the info button toggles the help text and swaps its icon between info
     * and close.
     */
    static class HeaderHolder {
        private final ImageButton expandHelpButton;
        private final TextView helpText;

        public HeaderHolder(View root) {
            expandHelpButton = (ImageButton) root.findViewById(R.id.button_expand_help);
            expandHelpButton.setOnClickListener(v -> onExpandHelpClicked());

            helpText = (TextView) root.findViewById(R.id.help_text);
        }

        private void onExpandHelpClicked() {
            if (helpText.getVisibility() == View.VISIBLE) {
                helpText.setVisibility(View.GONE);
                expandHelpButton.setImageResource(R.drawable.ic_info_outline_grey_700_24dp);
            } else {
                helpText.setVisibility(View.VISIBLE);
                expandHelpButton.setImageResource(R.drawable.ic_close_grey_700_24dp);
            }
        }
    }

    /**
     * Position 0 is the help header and the last position is the extras footer; the dimension rows
     * sit between them, so adapter positions are offset by one from item indexes.
     */
    class DimensionSelectionListAdapter extends HeaderFooterAdapter<DimensionSelection> {

        // payload: only refresh the choice counts, keep the current selection
        static final int UPDATE_CHOICES = 1;

        private final HeaderHolder headerHolder;
        private final DimensionSelectionFragment fragment;

        ViewGroup extraContainer;
        RecyclerView photoList;
        MaterialEditText commentEdit;
        ImageButton buttonAddComment;
        ImageButton buttonSelectPhoto;
        ImageButton buttonAddPhoto;

        DimensionSelectionListAdapter(DimensionSelectionFragment fragment, ExtraPhotosAdapter photosAdapter) {
            super(fragment.getActivity(), R.layout.list_item_dimension_selection);

            this.fragment = fragment;

            View header = inflate(R.layout.list_header_dimension_selection, null);
            headerHolder = new HeaderHolder(header);
            addHeader(header);

            // The three help strings are joined with a blank line between each.
            headerHolder.helpText.setText(String.format(
                    "%s\n\n%s\n\n%s",
                    fragment.getString(R.string.dimenson_selection_help_1),
                    fragment.getString(R.string.dimenson_selection_help_2),
                    fragment.getString(R.string.dimenson_selection_help_3)));

            View footer = inflate(R.layout.list_footer_dimension_selection, null);

            // find views
            extraContainer = (ViewGroup) footer.findViewById(R.id.extra_container);
            photoList = (RecyclerView) footer.findViewById(R.id.photo_list);
            commentEdit = (MaterialEditText) footer.findViewById(R.id.comment_edit);
            buttonAddComment = (ImageButton) footer.findViewById(R.id.button_add_comment);
            buttonSelectPhoto = (ImageButton) footer.findViewById(R.id.button_select_photo);
            buttonAddPhoto = (ImageButton) footer.findViewById(R.id.button_add_photo);

            // setup views
            commentEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    onCommentEditTextChanged(s);
                }
            });

            buttonAddComment.setOnClickListener(v -> onAddCommentButtonClicked());
            buttonSelectPhoto.setOnClickListener(v -> onSelectPhotoButtonClicked());
            buttonAddPhoto.setOnClickListener(v -> onAddPhotoButtonClicked());

            addFooter(footer);

            photoList.setLayoutManager(new LinearLayoutManager(fragment.getContext()));
            photoList.setNestedScrollingEnabled(false);
            photoList.setAdapter(photosAdapter);

            // Runs before any state exists, so the footer starts hidden and its buttons disabled
            // until setExtras supplies extras.
            refreshUI();
        }

        @Override
        protected DimensionSelectionViewHolder createHolder(View itemView, int viewType) {
            final DimensionSelectionViewHolder holder = new DimensionSelectionViewHolder(itemView);

            // Dates in any range are selectable when filtering.
            holder.dateWidget.setAllDatesEnabled(true);

            holder.spinnerWidget.setOnSelectionChangedListener(selectedValue -> {
                // Subtracts one for the header row to get the item index.
                DimensionSelection item = getItem(holder.getAdapterPosition() - 1);
                LogUtils.i(TAG, "selected value " + selectedValue + " for ddm " + item.datasetDimensionMeta.getId());

                // Writes the choice into the shared IdOrDate, then refreshes extras and counts for
                // the new selection.
                item.value.setId((String) selectedValue);
                fragment.refreshExtras();
                fragment.recalculateDimensionDependantData();
            });

            holder.dateWidget.setOnSelectionChangedListener(selectedValue -> {
                // Same header offset as the spinner listener.
                DimensionSelection item = getItem(holder.getAdapterPosition() - 1);
                LogUtils.i(TAG, "selected value " + selectedValue + " for ddm " + item.datasetDimensionMeta.getId());

                item.value.setDate((Date) selectedValue);
                fragment.refreshExtras();
                fragment.recalculateDimensionDependantData();
            });

            return holder;
        }

        @Override
        protected void populateView(RecyclerArrayAdapter.ViewHolder viewHolder, DimensionSelection item, List<Object> payloads) {
            DimensionSelectionViewHolder holder = (DimensionSelectionViewHolder) viewHolder;
            final DatasetDimensionMeta datasetDimensionMeta = item.datasetDimensionMeta;

            // Anonymized dimensions are hidden entirely once state exists; their values still take
            // part in getDimensionIds and the counts.
            if (fragment.state != null && datasetDimensionMeta.isAnonymized()) {
                holder.itemView.setVisibility(View.GONE);
                holder.spinnerWidget.setVisibility(View.GONE);
                holder.dateWidget.setVisibility(View.GONE);
                return;
            } else {
                holder.itemView.setVisibility(View.VISIBLE);
            }

            if (datasetDimensionMeta.isDate()) {
                holder.spinnerWidget.setVisibility(View.GONE);
                holder.dateWidget.setVisibility(View.VISIBLE);
            } else {
                holder.spinnerWidget.setVisibility(View.VISIBLE);
                holder.dateWidget.setVisibility(View.GONE);
            }

            if (fragment.state != null && !datasetDimensionMeta.isDate()) {
                // The "all" choice is prepended to the dataset's own choices so each spinner
                // offers an unfiltered option.
                List<Choice> choices = Lists.newArrayList(Choice.all());
                choices.addAll(datasetDimensionMeta.getChoices());

                // Total per choice is multiplier times observations, e.g. multiplier 3 with
                // obsCount 4 gives countTotal 12. Choices missing from a map keep their previous
                // counts.
                for (Choice choice : choices) {
                    Long multiplier = item.measurementMultipliers.get(choice.value);
                    if (multiplier != null) {
                        choice.countTotal = multiplier * item.obsCount;
                    }

                    Long takeCount = item.takenMeasurementCounts.get(choice.value);
                    if (takeCount != null) {
                        choice.countTaken = takeCount;
                    }
                }

                holder.spinnerWidget.setChoices(choices);
            }

            // A full bind (no payload or another one) sets label and selection from the item
            // value; an UPDATE_CHOICES bind leaves them so the user's current pick is not reset.
            if (payloads.isEmpty() || !com.google.common.base.Objects.equal(payloads.get(0), UPDATE_CHOICES)) {
                IdOrDate value = item.getValue();
                if (datasetDimensionMeta.isDate()) {
                    holder.dateWidget.setLabel(datasetDimensionMeta.getName());
                    holder.dateWidget.setSelection(null, null, value.getDate());
                } else {
                    holder.spinnerWidget.setLabel(datasetDimensionMeta.getName());
                    holder.spinnerWidget.setSelection(null, null, value.getRawId());
                }
            }
        }

        /**
         * One value per item in list order, empty ones included; used for queries, saving extras
         * and starting measurements.
         */
        ImmutableList<IdOrDate> getDimensionIds() {
            return FluentIterable.from(getItems())
                    .transform(DimensionSelection::getValue)
                    .toList();
        }

        /**
         * Adds a default Extra to the given list when it is empty, then stores that list on state
         * and redraws the footer.
         */
        private void setExtras(List<Extra> extras) {
            // if no extras, create a default one
            if (extras.size() == 0) {
                Dataset dataset = fragment.state.dataset;
                User user = FieldTrialsApplication.getCurrentUser();
                extras.add(new Extra(dataset, user));
            }

            fragment.state.extras = extras;
            refreshUI();
        }

        /**
         * Saves every extra; saveExtra skips those with needsSave unset, so only the one given the
         * new photo is written.
         */
        void onPhotoCaptured() {
            for (Extra extra : fragment.state.extras) {
                saveExtra(extra);
            }
            refreshUI();
        }

        /**
         * Footer is shown and its add buttons enabled only when state holds extras. The comment
         * field stays hidden unless the comment extra already has text; the add-comment button
         * reveals it otherwise.
         */
        private void refreshUI() {
            boolean hasExtras = false;
            boolean commentTextVisible = false;
            Extra commentExtra = null;
            if (fragment.state != null && fragment.state.extras != null) {
                hasExtras = true;
                ExtraPhotosAdapter extraPhotosAdapter = (ExtraPhotosAdapter) photoList.getAdapter();
                extraPhotosAdapter.setExtras(fragment.state.extras);

                commentExtra = fragment.state.getCommentExtra();
                // Setting the text also fires the TextWatcher registered in the constructor, so
                // the text passes through onCommentEditTextChanged.
                commentEdit.setText(commentExtra.getComment());
            }

            // show/hide views based on the available data
            ViewUtils.setVisible(extraContainer, hasExtras);
            ViewUtils.setVisible(commentEdit, commentTextVisible || (commentExtra != null && !TextUtils.isEmpty(commentExtra.getComment())));
            ViewUtils.setEnabled(buttonAddComment, hasExtras);
            ViewUtils.setEnabled(buttonAddPhoto, hasExtras);
            if (fragment.state != null) {
                // Gallery selection is hidden when the trial disables pictures from the gallery.
                ViewUtils.setVisible(buttonSelectPhoto, !fragment.state.trial.disablePicturesFromGallery);
            }
        }

        void saveExtra(final Extra extra) {
            // Preview trials never write extras, so comments and photos in a preview are not
            // persisted.
            if (fragment.state.isPreview()) {
                LogUtils.i(TAG, "not saving extra, it's a preview");
                return;
            }

            if (extra != null && extra.needsSave) {
                // Written inside an async transaction with no callback, so the UI is not updated
                // from the save result.
                fragment.extraDao.inTransactionAsync(
                        () -> saveExtraToDb(extra),
                        null);
            } else {
                LogUtils.i(TAG, "not saving extra, it didn't change");
            }
        }

        /**
         * Saves one extra under the current dataset, user, last known location and dimension
         * values. Returns null without writing when basic values are missing, or when a
         * not-yet-stored extra has neither comment nor photo.
         */
        private Extra saveExtraToDb(Extra extra) throws SQLException {
            BaseActivity baseActivity = fragment.getBaseActivity();
            ExtraDao extraDao = fragment.extraDao;

            Dataset dataset = fragment.state.dataset;
            GeoJSONPoint location = baseActivity.getLocationTracker().getLastLocation();
            User user = FieldTrialsApplication.getCurrentUser();
            ImmutableList<IdOrDate> dimensionIds = getDimensionIds();

            if (dataset == null || user == null || dimensionIds == null) {
                LogUtils.i(TAG, "not saving extra, basic values are empty");
                return null;
            }

            extra.dataset = dataset;

            // An id alone is not enough; the row must also exist in the database to be treated as
            // an update.
            final boolean exists = extra.getId() != null && extraDao.idExists(extra.getId());

            if (!exists && extra.isEmpty()) {
                LogUtils.i(TAG, "not saving extra, comment/photo are empty");
                return null;
            }

            // Defaults are applied only to extras being inserted, so stored ones keep their
            // original creator fields.
            if (!exists) {
                extra.setDefaults(dataset, user);
            }

            // Dimensions are remapped from the current selection on every save, so a saved extra
            // follows whatever values are selected at that moment.
            extra.setDimensions(null, dataset.mapDimensionValues(dimensionIds));

            return extraDao.save(extra, location);
        }

        private void onAddCommentButtonClicked() {
            extraContainer.setVisibility(View.VISIBLE);
            commentEdit.setVisibility(View.VISIBLE);
            commentEdit.requestFocus();
            ViewUtils.showKeyboard(commentEdit);
        }

        private void onSelectPhotoButtonClicked() {
            startPhotoCapture(true);
        }

        private void onAddPhotoButtonClicked() {
            startPhotoCapture(false);
        }

        private void startPhotoCapture(boolean fromGallery) {
            BaseActivity baseActivity = fragment.getBaseActivity();
            // The capture writes into this new file; when it cannot be created no capture starts.
            File empty = FileManager.getInstance().createCameraImageFile(baseActivity);
            if (empty != null) {
                LogUtils.i(TAG, "empty image file created, starting capture");

                // The file name is recorded on an extra before capture, so onPhotoCaptured can
                // save that extra once the result comes back through onActivityResult.
                fragment.state.getForNewPhoto().setFileName(empty.getName());

                MediaProvider.getForFragment(fragment)
                        .captureImage(
                                empty,
                                fragment.state.dataset.imageResolutionWidth,
                                fragment.state.dataset.imageResolutionHeight,
                                fromGallery);

            } else {
                LogUtils.d(TAG, "can't capture image");
            }
        }

        private void onCommentEditTextChanged(Editable s) {
            LogUtils.i(TAG, "comment changed: " + s.toString());
            // Every text change updates the comment extra and triggers a save attempt.
            Extra commentExtra = fragment.state.getCommentExtra();
            commentExtra.setComment(s.toString());
            saveExtra(commentExtra);
        }
    }

    /**
     * Builds a State from the database for the given dataset: dataset with its related metadata,
     * trial, schedule, dimension meta to plot order map and the list of selections.
     */
    private static class DimensionMetaListLoader extends DatabaseLoader<State> {

        private final String datasetId;
        private List<IdOrDate> initialFilters;
        private Map<String, IdOrDate> previousSelections;

        private BaseDao<Dataset, String> datasetDao;
        private DimensionMetaDao dimensionMetaDao;

        DimensionMetaListLoader(
                BaseActivity context,
                String datasetId,
                List<IdOrDate> initialFilters,
                Map<String, IdOrDate> previousSelections) {

            super(context);
            this.datasetId = datasetId;
            this.initialFilters = initialFilters;
            this.previousSelections = previousSelections;
        }

        /**
         * Fetches the dimension metas, trait limits and measurement metas onto the dataset before
         * returning it.
         */
        private Dataset loadDataset() throws SQLException {
            final Dataset dataset = datasetDao.queryForId(datasetId);

            dataset.fetchDatasetDimensionMetas();
            dataset.fetchTraitLimits();
            dataset.fetchMeasurementMetas();

            return dataset;
        }

        private List<DimensionSelection> loadDimensionSelections(Dataset dataset) {
            List<DatasetDimensionMeta> ddms = dataset.getDatasetDimensionMetas();
            List<DimensionSelection> result = new ArrayList<>(ddms.size());

            for (int i = 0; i < ddms.size(); ++i) {
                DatasetDimensionMeta ddm = ddms.get(i);
                // A previous selection for this meta wins; the positional initial filter is used
                // only when none exists. For example, metas [A, B], previous {A: x} and filters
                // [p, q] give A = x and B = q.
                IdOrDate initialFilter = previousSelections.get(ddm.getId());

                if (initialFilter == null && initialFilters != null) {
                    // initialFilters must hold an entry for every index reached here, or get
                    // throws IndexOutOfBoundsException.
                    initialFilter = initialFilters.get(i);
                }

                DimensionSelection item = new DimensionSelection(ddm, initialFilter);
                result.add(item);
            }

            return result;
        }

        @Override
        protected State load() throws Exception {
            State result = new State();

            datasetDao = getDao(Dataset.class);
            dimensionMetaDao = (DimensionMetaDao) getDao(DimensionMeta.class);

            result.dataset = loadDataset();
            result.trial = Dao.trial.queryForId(result.dataset.trial.id);
            // The schedule is built from this one trial and later supplies the required
            // observation count.
            result.scheduled = new ScheduledVisitObservationDao.ScheduledObservations(Lists.newArrayList(result.trial));
            result.dmToPlotOrder = Dao.dm.fetchDMPlotOrder(result.trial.id);

            dimensionMetaDao.queryByDatasetDimensionMeta(result.dataset);

            result.selections = loadDimensionSelections(result.dataset);

            return result;
        }
    }

    /**
     * Called with the id of a photo extra to remove; ignored until state and extras are loaded.
     * Extras changed by the deletion go through saveExtra, then the photo list is redrawn from
     * state.extras.
     */
    public void deletePhoto(String extraId) {
        if (state == null || state.extras == null || photosAdapter == null) {
            LogUtils.d(TAG, "trying to delete photo while state is not loaded yet");
            return;
        }

        state.deleteExtra(getDatabaseHelper(), extraId, extra -> {
            itemListAdapter.saveExtra(extra);
        });

        photosAdapter.setExtras(state.extras);
    }

}
