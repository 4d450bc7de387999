/*
 * Lists a dataset's dimensions as spinner rows between a header description and a footer with a
 * note editor, a photo list and capture buttons. The user picks one value per dimension before
 * opening MeasurementActivity. onCreate reads the arguments, and onViewCreated builds both
 * adapters. onActivityCreated either starts DimensionLoader or reapplies a retained
 * PlotExtrasEditor. applyState stores that editor in the state field, which the adapter reads
 * through getState. Each selection writes into the state, saves the filters and refreshes the
 * counts; returning from measurement restarts the loader, and a successful photo capture saves the
 * state.
 */
package app.selection;

import com.belvania.fieldtrials.utils.FormattingUtils;
import app.messages.android.Logger;
import com.belvania.fieldtrials.utils.ViewUtils;

import app.models.DatasetDimensionMetaModel;
import app.models.DimensionModel;
import app.models.FactMeasurementValue;

import app.media.FileManager;
import app.media.MediaProvider;

import app.photos.DeletePhotoDialog;
import app.photos.PhotoAdapter;

import kotlin.collections.CollectionsKt;

import dimension.DimensionSelectionDataLoader;
import dimension.PlotExtrasEditor;

import base.BaseActivity;

import kotlin.Unit;

import com.belvania.fieldtrials.views.adapters.HeaderFooterAdapter;
import com.belvania.fieldtrials.views.adapters.RecyclerArrayAdapter;

import loaders.LoaderBase;

import com.belvania.fieldtrials.views.widgets.helpers.Choice;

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

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.activities.MeasurementActivity;
import com.belvania.fieldtrials.views.widgets.measurement.DateWidget;
import com.belvania.fieldtrials.views.widgets.measurement.SpinnerWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fragments.BaseFragment;

public class DimensionSelectionFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks, DeletePhotoDialog.DeleteListener {
    /**
     * onActivityResult matches this code to handle the outcome of a photo capture.
     */
    private static final int CAPTURE_PHOTO_REQUEST_ID = 1000;
    /**
     * The same id is used by initLoader and restartLoader, so a restart replaces the existing
     * loader instead of adding a second one.
     */
    private static final int LOAD_DIMENSION_OPTIONS_LOADER_ID = 1100;
    /**
     * Used as the request code for MeasurementActivity and also as the change payload in
     * updateItems, where bindDimension treats a payload of 1 as "refresh choices only".
     */
    private static final int REQUEST_DIMENSION_VALUE = 1;
    private static final String TAG = "DimensionSelection";
    private DimensionAdapter adapter;
    private Button addButton;
    private int datasetId;
    /**
     * Footer photo list, created in onViewCreated and handed to DimensionAdapter, which installs
     * it on the footer's value_list.
     */
    private PhotoAdapter dataAdapter;
    private TextView countText;
    private TextView loadingView;
    private RecyclerView recyclerView;
    /**
     * Loaded screen state: null until the loader delivers or applyState runs, and many methods
     * return early while it is null. Because newInstance sets setRetainInstance(true), it survives
     * configuration changes.
     */
    private PlotExtrasEditor state;
    /**
     * Filter strings from the arguments, passed unchanged to DimensionLoader; onCreate replaces a
     * missing list with an empty one.
     */
    private List initialFilters;

    /**
     * Row holder for one dimension; bindDimension hides the date widget in every case and shows
     * only the spinner.
     */
    static class DimensionViewHolder extends RecyclerArrayAdapter.ViewHolder {

        private final SpinnerWidget spinner;
        private final DateWidget dateWidget;

        DimensionViewHolder(View itemView) {
            super(itemView);
            this.spinner = (SpinnerWidget) itemView.findViewById(R.id.spinner);
            this.dateWidget = (DateWidget) itemView.findViewById(R.id.date_widget);
        }

        public SpinnerWidget getSpinner() {
            return this.spinner;
        }

        public DateWidget getDateWidget() {
            return this.dateWidget;
        }
    }

    /**
     * Adapter with one header, one footer and a DimensionEntry per row. The header holds the
     * description and its toggle. The footer holds the note editor, the photo list and the capture
     * and gallery buttons, whose visible and enabled states follow the fragment's state through
     * updateVisibility.
     */
    class DimensionAdapter extends HeaderFooterAdapter {

        private final CommentToggle commentToggle;

        ViewGroup commentContainer;

        private final DimensionSelectionFragment fragment;

        RecyclerView valueList;

        MaterialEditText commentEdit;

        ImageButton noteButton;

        ImageButton captureButton;

        ImageButton photoButton;

        DimensionAdapter(DimensionSelectionFragment fragment, PhotoAdapter dataAdapter) {
            super(fragment.getActivity(), R.layout.layout_dimension_item);
            this.fragment = fragment;
            View header = inflate(R.layout.layout_dimension_options_header, null);
            DimensionSelectionFragment.CommentToggle commentToggle = new DimensionSelectionFragment.CommentToggle(header);
            this.commentToggle = commentToggle;
            addHeader(header);
            // The description is three strings joined with a blank line between each.
            DimensionSelectionFragment.CommentToggle.getCommentView(commentToggle).setText(String.format("%s\n\n%s\n\n%s",  fragment.getString(R.string.photo_capture_description), fragment.getString(R.string.note_description), fragment.getString(R.string.dimension_selection_description)));
            View footer = inflate(R.layout.layout_dimension_options_footer, null);
            commentContainer = (ViewGroup) footer.findViewById(R.id.comment_container);
            valueList = (RecyclerView) footer.findViewById(R.id.value_list);
            MaterialEditText commentView = (MaterialEditText) footer.findViewById(R.id.comment);
            this.commentEdit = commentView;
            // TextWatcher also fires on programmatic setText, so the setText in updateVisibility
            // sends the current name back to the state through saveComment.
            commentView.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(android.text.Editable s) {
                    DimensionAdapter.onCommentEdited(DimensionAdapter.this, s);
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            DimensionSelectionFragment.DimensionAdapter adapter = this;
            ImageButton imageButton = (ImageButton) footer.findViewById(R.id.note_button);
            this.noteButton = imageButton;
            imageButton.setOnClickListener((view) -> {
                adapter.onNoteClicked(view);
            });
            ImageButton imageButton2 = (ImageButton) footer.findViewById(R.id.capture_button);
            this.captureButton = imageButton2;
            imageButton2.setOnClickListener((view) -> {
                adapter.onCaptureClicked(view);
            });
            ImageButton imageButton3 = (ImageButton) footer.findViewById(R.id.gallery_button);
            this.photoButton = imageButton3;
            imageButton3.setOnClickListener((view) -> {
                adapter.onPhotoClicked(view);
            });
            addFooter(footer);
            // With nested scrolling off, the inner photo list scrolls with the outer list rather
            // than on its own.
            this.valueList.setLayoutManager(new LinearLayoutManager(this.fragment.getContext()));
            this.valueList.setNestedScrollingEnabled(false);
            this.valueList.setAdapter(dataAdapter);
            // On first creation state is still null here, so the footer starts with the note
            // container hidden and the note and gallery buttons disabled.
            updateVisibility();
        }

        /**
         * Creates an empty camera file and records its name in the state. It then asks
         * MediaProvider to capture into that file, passing the two Integers of the state's default
         * selection pair. takePicture is true from the capture button and false from the gallery
         * button. If the file cannot be created, nothing is recorded and only a warning is logged.
         */
        private void capturePhoto(boolean takePicture) {
            BaseActivity activity = this.fragment.getBaseActivity();
            FileManager fm = FileManager.getInstance();
            File file = fm.createCameraImageFile(activity);
            if (file != null) {
                Logger.info(DimensionSelectionFragment.TAG, "empty image file created, starting capture");
                DimensionSelectionFragment.getState(this.fragment).updateFilename(file.getName());
                kotlin.Pair size = DimensionSelectionFragment.getState(this.fragment).getDefaultSelection();
                MediaProvider.getForFragment(this.fragment).captureImage(file, (Integer) size.getFirst(), (Integer) size.getSecond(), takePicture);
            }
            else {
                Logger.warn(DimensionSelectionFragment.TAG, "can't capture image");
            }
        }

        /**
         * Static bridges let the anonymous watcher and outer code reach the adapter's private
         * methods.
         */
        static void onCommentEdited(DimensionAdapter adapter, android.text.Editable  editable) {
            adapter.saveComment(editable);
        }
        static void refreshVisibility(DimensionAdapter adapter) {
            adapter.updateVisibility();
        }
        /**
         * Finds the row's entry from the holder's current position, stores the chosen value,
         * writes it into the state, saves the filters and refreshes the totals and counts. The
         * value is stored before onFiltersSaved because saveFilters reads the entry values. For
         * example, a holder at adapter position 3 maps to item index 2.
         */
        private void onValueSelected(DimensionViewHolder holder, FactMeasurementValue entity) {
            // The header occupies the first adapter position.
            int position = holder.getAdapterPosition() - 1;
            DimensionEntry entry = (DimensionEntry)getItem(position);
            Logger.info(DimensionSelectionFragment.TAG, "selected value " + entity + " for ddm " + entry.dimension.getId());
            // "all" comes as no value (null): the dimension is left without a filter.
            String value = entity == null ? null : entity.getValue();
            ((DimensionEntry)this.items.get(position)).value = value;
            DimensionSelectionFragment.updateDimension(this.fragment, ((DimensionEntry)this.items.get(position)).dimension, value);
            DimensionSelectionFragment.onFiltersSaved(this.fragment);
            DimensionSelectionFragment.refreshViews(this.fragment);
        }

        private void onNoteClicked(View view) {
            showCommentEditor();
        }

        private void onCaptureClicked(View view) {
            captureImage();
        }

        private void onPhotoClicked(View view) {
            takePhoto();
        }

        /**
         * Callback passed to saveChanges; it re-evaluates the footer once the saved photo is part
         * of the state.
         */
        private Unit onStateReady() {
            updateVisibility();
            return null;
        }

        /**
         * Reveals the note container and editor even when no note exists yet, then focuses the
         * editor and opens the keyboard.
         */
        private void showCommentEditor() {
            this.commentContainer.setVisibility(View.VISIBLE);
            this.commentEdit.setVisibility(View.VISIBLE);
            this.commentEdit.requestFocus();
            ViewUtils.showKeyboard(this.commentEdit);
        }

        private void takePhoto() {
            capturePhoto(false);
        }


        /**
         * Stores the whole text on every change, so the state always holds the latest note.
         */
        private void saveComment(android.text.Editable  editable) {
            Logger.info(DimensionSelectionFragment.TAG, "comment changed: " + editable.toString());
            DimensionSelectionFragment.getState(this.fragment).updateComment(editable.toString());
        }

        /**
         * Called from onActivityResult after a successful capture; the state is saved first, and
         * updateVisibility then shows the new photo.
         */
        void onPhotoSaved() {
            DimensionSelectionFragment.DimensionAdapter adapter = this;
            DimensionSelectionFragment.getState(this.fragment).saveChanges(() -> adapter.onStateReady());
        }

        private void captureImage() {
            capturePhoto(true);
        }

        /**
         * The footer counts as loaded only when state exists and has at least one extra; only then
         * are the photos and getCurrentName copied into the footer. Otherwise the container is
         * hidden and the note and gallery buttons are disabled. For example, a loaded state with
         * no extras still disables both buttons. The editor shows only for a non-empty name. The
         * capture button is visible only when isEditable() is false, and it is left untouched
         * while state is null.
         */
        private void updateVisibility() {
            String note = "";
            boolean stateLoaded = false;
            if (DimensionSelectionFragment.getState(this.fragment) != null && !DimensionSelectionFragment.getState(this.fragment).getExtras().isEmpty()) {
                ((PhotoAdapter)this.valueList.getAdapter()).setPhotos(DimensionSelectionFragment.getState(this.fragment).getExtras());
                note = DimensionSelectionFragment.getState(this.fragment).getCurrentName();
                this.commentEdit.setText(note);
                stateLoaded = true;
            }

            ViewUtils.setVisible(this.commentContainer, stateLoaded);
            // XOR with true negates, so the editor is visible only when the note is non-empty.
            ViewUtils.setVisible(this.commentEdit, TextUtils.isEmpty(note) ^ true);
            ViewUtils.setEnabled(this.noteButton, stateLoaded);
            ViewUtils.setEnabled(this.photoButton, stateLoaded);
            if (DimensionSelectionFragment.getState(this.fragment) != null) {
                ViewUtils.setVisible(this.captureButton, (DimensionSelectionFragment.getState(this.fragment).isEditable() ^ true));
            }

        }

        @Override
        protected void populateView(RecyclerArrayAdapter.ViewHolder holder, Object item, List payloads) {
            bindDimension(holder, (DimensionEntry)item, payloads);
        }

        /**
         * Every holder enables all dates and passes itself to onValueSelected, so the row is found
         * from its position at selection time, not at creation time.
         */
        @Override
        protected DimensionSelectionFragment.DimensionViewHolder createHolder(View view, int type) {
            DimensionSelectionFragment.DimensionViewHolder holder = new DimensionSelectionFragment.DimensionViewHolder(view);
            DimensionSelectionFragment.DimensionViewHolder viewHolder = holder;
            holder.getDateWidget().setAllDatesEnabled(true);
            holder.getSpinner().setOnSelectionChangedListener((entity) -> onValueSelected(viewHolder, (FactMeasurementValue)entity));
            return holder;
        }

        /**
         * Returns each entry's value in list order, including null for "all". For example, entries
         * A="x" and B=null give ["x", null]. The list goes to MeasurementActivity and to
         * applySelectedDimensions.
         */
        List getSelectedDimensions() {
            return new ArrayList(CollectionsKt.map(getItems(), (e) -> ((DimensionSelectionFragment.DimensionEntry)e).getValue()));
        }

        /**
         * Once state exists, anonymized dimensions are hidden entirely. Other rows show the
         * spinner with rebuilt choices and, unless the payload is 1, their label and current
         * value. The choice lists are built only while state is non-null.
         */
        protected void bindDimension(RecyclerArrayAdapter.ViewHolder holder, DimensionSelectionFragment.DimensionEntry entry, List payloads) {
            DimensionSelectionFragment.DimensionViewHolder viewHolder = (DimensionSelectionFragment.DimensionViewHolder)holder;
            DatasetDimensionMetaModel ddm = entry.dimension;
            if (DimensionSelectionFragment.getState(DimensionSelectionFragment.this) != null && ddm.getAnonymized()) {
                viewHolder.itemView.setVisibility(View.GONE);
                viewHolder.getSpinner().setVisibility(View.GONE);
                viewHolder.getDateWidget().setVisibility(View.GONE);
            }
            else {
                viewHolder.itemView.setVisibility(View.VISIBLE);
                viewHolder.getSpinner().setVisibility(View.VISIBLE);
                viewHolder.getDateWidget().setVisibility(View.GONE);
                if (DimensionSelectionFragment.getState(DimensionSelectionFragment.this) != null) {
                    // The "all" choice (no value) always comes first, so a dimension can be left
                    // without a value.
                    List options = CollectionsKt.mutableListOf(new Choice[] { Choice.all() });

                    // Option ids and names come from the state's sorted list for this dimension.
                    List dimensions = DimensionSelectionFragment.getState(this.fragment).getSortedOptions(ddm);


                    for (int i = 0; i < dimensions.size(); i++) {
                        DimensionModel dimension = (DimensionModel)dimensions.get(i);

                        // The third argument, the stable id, is the option's index in the sorted
                        // list: 0, 1, and so on.
                        options.add(new Choice(dimension.getName(), dimension.getId(), i));
                    }

                    for (Choice option : (List<Choice>) options) {

                        // minValues and maxValues are filled by updateItems, which applyState runs
                        // right after setItems. An entry bound without them would have null maps
                        // here.
                        Integer min = (Integer) entry.minValues.get(option.value);
                        if (min != null) {
                            // Taken counts are scaled by the entry's multiplier but totals are
                            // not; a count of 2 with a multiplier of 3 becomes 6. Choices with no
                            // map entry keep their own counts.
                            option.countTaken = min * entry.multiplier;
                        }

                        Integer max = (Integer) entry.maxValues.get(option.value);
                        if (max != null) {
                            option.countTotal = max;
                        }
                    }

                    viewHolder.getSpinner().setChoices(options);
                }

                // A payload of 1 only refreshes the choices, not the label and value.
                if (payloads.isEmpty() || !kotlin.jvm.internal.Intrinsics.areEqual(payloads.get(0), 1)) {


                    // A null value binds no entity, so the spinner shows the "all" choice.
                    String value = entry.getValue();
                    viewHolder.getSpinner().setLabel(DimensionSelectionFragment.getState(this.fragment).getDimensionName(ddm));

                    viewHolder.getSpinner().bindValue(null, null, null, value == null ? null : new FactMeasurementValue.EntityValueModel(value));
                }
            }
        }
    }

    /**
     * Converts the dimension-to-value map into an id-to-value map and asks the Koin-injected
     * DimensionSelectionDataLoader for a fresh PlotExtrasEditor.
     */
    private static class DimensionLoader extends LoaderBase {
        private final int datasetId;
        private List filters;
        private Map values;

        DimensionLoader(BaseActivity activity, int datasetId, List filters, Map values) {
            super(activity);
            this.datasetId = datasetId;
            this.filters = filters;
            this.values = values;
        }

        @Override
        protected PlotExtrasEditor loadData() {
            DimensionSelectionDataLoader loader = (DimensionSelectionDataLoader) org.koin.java.KoinJavaComponent.inject(DimensionSelectionDataLoader.class).getValue();
            Map map = new HashMap<>();
            // Keys become dimension ids; for example, a dimension with id 7 mapped to "A" becomes
            // 7 mapped to "A".
            for (Map.Entry entry : (Iterable<Map.Entry>) this.values.entrySet()) {
                map.put(((DatasetDimensionMetaModel)entry.getKey()).getId(), (String)entry.getValue());
            }
            return loader.loadScreenData(this.datasetId, this.filters, map);
        }
    }

    /**
     * One row: a dimension and its chosen value, where null means "all". updateItems later fills
     * multiplier from countExtras, maxValues with totals per option and minValues with taken
     * counts per option.
     */
    static class DimensionEntry {
        final DatasetDimensionMetaModel dimension;

        int multiplier;

        Map maxValues;

        Map minValues;

        String value;

        DimensionEntry(DatasetDimensionMetaModel dimension, String value) {
            this.dimension = dimension;
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Each tap on the icon shows or hides the header description and swaps the icon to match the
     * new state.
     */
    static class CommentToggle {
        private final TextView commentView;

        private final ImageButton toggleButton;

        public CommentToggle(View header) {
            ImageButton imageView = (ImageButton) header.findViewById(R.id.comment_icon);
            this.toggleButton = imageView;
            DimensionSelectionFragment.CommentToggle toggle = this;
            imageView.setOnClickListener((view) -> {
                toggle.onToggleClick(view);
            });
            this.commentView = (TextView) header.findViewById(R.id.description);
        }

        static TextView getCommentView(CommentToggle toggle) {
            return toggle.commentView;
        }

        private void onToggleClick(View view) {
            toggleComment();
        }

        private void toggleComment() {
            if (this.commentView.getVisibility() == View.VISIBLE) {
                this.commentView.setVisibility(View.GONE);
                this.toggleButton.setImageResource(R.drawable.ic_remove);
            }
            else {
                this.commentView.setVisibility(View.VISIBLE);
                this.toggleButton.setImageResource(R.drawable.ic_add_circle_white_24dp);
            }
        }
    }

    /**
     * Callback after removeExtra; reloads the photo list from the extras that remain.
     */
    private Unit reloadSelections() {
        this.dataAdapter.setPhotos(this.state.getExtras());
        return Unit.INSTANCE;
    }
    private void onAddClicked(View view) {
        openMeasurement();
    }

    /**
     * Receives each total reported by countAndSave and shows it formatted.
     */
    private Unit showTotal(Integer total) {
        this.countText.setText(FormattingUtils.formatNumber(total));
        return Unit.INSTANCE;
    }

    /**
     * Callback after applySelectedDimensions; re-evaluates the footer's visibility.
     */
    private Unit refreshAdapter() {
        DimensionSelectionFragment.DimensionAdapter.refreshVisibility(this.adapter);
        return Unit.INSTANCE;
    }
    /**
     * onCreate reads these arguments back. Retaining the instance keeps state across configuration
     * changes, so onActivityCreated can reapply it without reloading.
     */
    public static DimensionSelectionFragment newInstance(int datasetId, ArrayList filters) {
        DimensionSelectionFragment fragment = new DimensionSelectionFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("dataset_id", datasetId);
        arguments.putStringArrayList("initial_filters", filters);
        fragment.setArguments(arguments);
        fragment.setRetainInstance(true);
        return fragment;
    }

    /**
     * Does nothing until state loads. Otherwise it sends the selected values, nulls included, as
     * dimension_ids; onActivityResult answers the result by restarting the loader.
     */
    private void openMeasurement() {
        if (this.state == null) {
            return;
        }
        ArrayList dimensionIds = new ArrayList(this.adapter.getSelectedDimensions());
        Intent intent = new Intent(getContext(), MeasurementActivity.class);
        intent.putExtra("dataset_id", this.datasetId);
        intent.putStringArrayListExtra("dimension_ids", dimensionIds);
        startActivityForResult(intent, REQUEST_DIMENSION_VALUE);
    }

    /**
     * Both steps return early while state is null, so before loading this call has no effect.
     */
    private void refreshState() {
        observeTotal();
        updateItems();
    }

    private void updateItems() {
        if (this.state == null) {
            return;
        }
        List filters = new ArrayList();
        for (DimensionEntry entry : (List<DimensionEntry>) this.adapter.getItems()) {
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                filters.add(new kotlin.Pair(entry.dimension, entry.getValue()));
            }
        }
        // Every entry gets the same multiplier plus its own max and min maps. All rows then rebind
        // with payload 1, so only their choices and counts change.
        for (DimensionEntry entry : (List<DimensionEntry>) this.adapter.getItems()) {
            entry.multiplier = this.state.countExtras();
            entry.maxValues = this.state.collectDimensionValues(entry.dimension);
            entry.minValues = this.state.getDimensionValueMap(entry.dimension);
        }
        this.adapter.notifyItemRangeChanged(0, this.adapter.getItemCount(), REQUEST_DIMENSION_VALUE);
    }

    /**
     * countAndSave reports totals to showTotal.
     */
    private void observeTotal() {
        if (this.state == null) {
            return;
        }
        this.state.countAndSave((total) -> showTotal(total));
    }

    /**
     * Pushes the current entry values into the state, then refreshes the footer in the callback.
     * state is used without a check; applyState calls this only after assigning state.
     */
    private void saveFilters() {
        List selected = this.adapter.getSelectedDimensions();
        DimensionSelectionFragment fragment = this;
        this.state.applySelectedDimensions(selected, () -> fragment.refreshAdapter());
    }

    private void applyDimensionValue(DatasetDimensionMetaModel dimension, String value) {
        this.state.setDimensionValue(dimension, value);
    }

    /**
     * Called by EntryCollector once per dimension and value pair; the new entry's count fields
     * stay unset until updateItems runs.
     */
    public static void addEntry(List list,  DatasetDimensionMetaModel section,   String option) {
        list.add(new DimensionSelectionFragment.DimensionEntry(section, option));
    }

    /**
     * Views and both adapters are rebuilt every time the view is created. A retained state fills
     * the photos at once, while the dimension rows arrive when onActivityCreated calls applyState.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.loadingView = (TextView) view.findViewById(R.id.loading_text);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.list);
        this.countText = (TextView) view.findViewById(R.id.count);
        DimensionSelectionFragment fragment = this;
        Button button = (Button) view.findViewById(R.id.add_button);
        this.addButton = button;
        button.setOnClickListener((clicked) -> fragment.onAddClicked(clicked));
        PhotoAdapter photoAdapter = new PhotoAdapter(getActivity());
        this.dataAdapter = photoAdapter;
        if (this.state != null) {
            photoAdapter.setPhotos(this.state.getExtras());
        }
        this.adapter = new DimensionAdapter(this, this.dataAdapter);
        this.recyclerView.setAdapter(this.adapter);
    }

    /**
     * Accessor for the adapter; returns null before loading.
     */
    static PlotExtrasEditor getState(DimensionSelectionFragment fragment) {
        return fragment.state;
    }

    /**
     * When state exists, its current dimension values are sent, so a restart after measurement
     * keeps the user's selections. The first load sends an empty map.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Map dimensions = this.state != null ? this.state.getDimensionNames() : new HashMap<>();
        return new DimensionSelectionFragment.DimensionLoader(getBaseActivity(), this.datasetId, this.initialFilters, dimensions);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        applyState(loader, (PlotExtrasEditor)data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onDeleteConfirmed(String extraId) {
        deletePhoto(extraId);
    }

    /**
     * Ignored with a warning until state has extras and the photo adapter exists; otherwise
     * removes the extra and reloads the photos in the callback.
     */
    public void deletePhoto(String photo) {
        if (this.state != null && !this.state.getExtras().isEmpty() && this.dataAdapter != null) {

            DimensionSelectionFragment fragment = this;
            this.state.removeExtra(photo, () -> fragment.reloadSelections());
        }
        else {
            Logger.warn(TAG, "trying to delete photo while state is not loaded yet");
        }

    }

    /**
     * Receives new state from the loader, or the retained state from onActivityCreated with a null
     * loader. It shows the loading text while the state is locked. It rebuilds the rows from
     * getDimensionNames in that map's iteration order. It pushes the selection into the state when
     * there are no extras, and then refreshes the totals and counts.
     */
    public void applyState(Loader loader, PlotExtrasEditor state) {
        this.state = state;
        if (state.isLocked()) {
            this.loadingView.setVisibility(View.VISIBLE);
        }
        else {
            this.loadingView.setVisibility(View.GONE);
        }
        Map dimensions = state.getDimensionNames();
        ArrayList filters = new ArrayList();
        dimensions.forEach(new EntryCollector(filters));
        this.adapter.setItems(filters);
        if (state.getExtras().isEmpty()) {
            saveFilters();
        }
        refreshState();
    }

    /**
     * On first creation state is null, refreshState does nothing and the loader starts. With
     * retained state the existing data is reapplied without loading.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (this.state == null) {
            refreshState();
            getLoaderManager().initLoader(LOAD_DIMENSION_OPTIONS_LOADER_ID, null, this);
        }
        else {
            this.applyState(null, this.state);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from measurement always reloads, whatever the result code.
        if (requestCode == REQUEST_DIMENSION_VALUE) {
            getLoaderManager().restartLoader(LOAD_DIMENSION_OPTIONS_LOADER_ID, null, this);
            return;
        }
        if (requestCode == CAPTURE_PHOTO_REQUEST_ID) {
            // Any code other than RESULT_OK and RESULT_CANCELED shows an error toast.
            if (resultCode == Activity.RESULT_OK) {
                Logger.info(TAG, "Successfully captured photo");
                this.adapter.onPhotoSaved();
                return;
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                Logger.info(TAG, "capture photo cancelled");
                return;
            }
            Logger.info(TAG, "Unable to capture photo");
            showToast(R.string.error_capture_image);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Without arguments, datasetId stays 0 and initialFilters stays null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.datasetId = getArguments().getInt("dataset_id");
            this.initialFilters = getArguments().getStringArrayList("initial_filters");
            if (this.initialFilters == null) {
                this.initialFilters = new ArrayList();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dimension_selection, container, false);
    }

    /**
     * Static bridges let the adapter reach the fragment's private methods.
     */
    static void refreshViews(DimensionSelectionFragment fragment) {
        fragment.refreshState();
    }

    static void onFiltersSaved(DimensionSelectionFragment fragment) {
        fragment.saveFilters();
    }

    static void updateDimension(DimensionSelectionFragment fragment, DatasetDimensionMetaModel dimension, String value) {
        fragment.applyDimensionValue(dimension, value);
    }

}
