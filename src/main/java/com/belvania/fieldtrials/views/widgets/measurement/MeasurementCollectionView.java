/*
 * A card that stacks one row per measurement widget and keeps a PlotEditorState in step with what
 * the user enters for one MeasurementItem. Rows are added with addRow before bind, and the widgets
 * and rows lists stay parallel. The first choiceCount entries are dimension spinners, and every
 * later index i maps to valueFields.get(i - choiceCount). Widget callbacks carry the row index
 * captured in addRow into onValueChanged and onUnitChanged. Those write to the form, then refresh
 * the header and the auto-filled date widgets. Anything the view cannot do itself, such as
 * creating values, picking units or capturing images, goes out through MeasurementListener or
 * MediaProvider.
 */
package com.belvania.fieldtrials.views.widgets.measurement;

import app.measurement.items.MeasurementItem;
import app.measurement.items.PlotEditorState;

import com.belvania.fieldtrials.utils.UnitUtils;
import com.belvania.fieldtrials.utils.ViewUtils;
import com.belvania.fieldtrials.views.widgets.helpers.Choice;

import kotlin.Pair;
import kotlin.Triple;

import app.models.DatasetDimensionMetaModel;
import app.models.DimensionMetaModel;
import app.models.DimensionModel;
import app.models.FactMeasurementValue;
import app.models.BrameTorModel;
import app.models.MeasurementType2;
import app.models.UnitModel;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.belvania.fieldtrials.R;

import base.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.media.FileManager;
import app.media.MediaProvider;

import app.photos.PhotoAdapter;

public class MeasurementCollectionView extends CardView {
    ViewGroup headerContainer;
    TextView titleView;
    MaterialEditText searchField;
    ImageButton searchButton;
    ImageButton clearButton;
    ImageButton cancelButton;
    ImageButton syncButton;
    View confirmButton;
    ViewGroup rowContainer;
    ViewGroup searchContainer;
    RecyclerView recyclerView;
    /**
     * How many leading widgets belong to choice fields. It is set in bind and is the offset that
     * turns a widget index into a valueFields index.
     */
    private int choiceCount;
    /**
     * Kept parallel with rows. A widget's position here is the measurementIndex its callbacks were
     * created with.
     */
    private List<MeasurementWidget> widgets = new ArrayList<>();
    private List<ViewGroup> rows = new ArrayList<>();

    /**
     * Each triple holds a dataset dimension meta, its dimension meta and the dimension values
     * offered in that row's spinner.
     */
    private List<Triple<DatasetDimensionMetaModel, DimensionMetaModel, List<DimensionModel>>> choiceFields;
    private List<BrameTorModel> valueFields;

    private PlotEditorState form;
    private MeasurementItem attachedItem;
    private PhotoAdapter adapter;

    private MeasurementListener listener;

    public MeasurementCollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Child views are looked up here, so addRow and bind can use them straight after
        // construction.
        initViews();
    }

    /**
     * Every choice spinner is repopulated (with the form's current dimensions, a created one too)
     * and rebound. Among value fields, only ENTITY fields whose dimension meta id equals
     * refreshedFieldId are refreshed, with the form's current choices (a created one too).
     */
    public void refreshSpinners(int refreshedFieldId) {
        // i pairs the nth regular dimension of the form with the nth widget, which are the choice
        // spinners at the front of the list.
        int i = 0;
        for (Triple<DatasetDimensionMetaModel, DimensionMetaModel, List<DimensionModel>> dimension : form.getRegularDimensions()) {
            MeasurementWidget widget = widgets.get(i);
            if (widget instanceof SpinnerWidget) {
                SpinnerWidget spinner = (SpinnerWidget) widget;
                WidgetFactory.populateEntityChoices(dimension.getFirst(), spinner, dimension.getThird());
                spinner.bindValue(form, attachedItem, null, new FactMeasurementValue.EntityValueModel(form.getDimensionId(attachedItem, dimension.getFirst())));
            }
            i++;
        }

        // j counts every value field, ENTITY or not, so j + choiceCount stays that field's widget
        // index. For example, with two choices the third value field is widget 4.
        int j = 0;
        for (BrameTorModel value : valueFields) {
            if (value.getType() == MeasurementType2.ENTITY) {
                if (refreshedFieldId == value.getDimensionMetaId()) {
                    MeasurementWidget widget = widgets.get(j + choiceCount);
                    if (widget instanceof SpinnerWidget) {
                        SpinnerWidget spinner = (SpinnerWidget) widget;
                        WidgetFactory.populateChoices(value, spinner, form.getMeasurementOptions().get(value.getId()));
                        FactMeasurementValue valueModel = form.getMeasurementValue(attachedItem, value);
                        spinner.bindValue(form, attachedItem, value, valueModel);
                    }
                }
            }
            j++;
        }
    }

    /**
     * The title shows the form's status text for the item. The clear button is enabled only while
     * the item is linked.
     */
    public void refreshHeader() {
        titleView.setText(form.getStatus(attachedItem));
        ViewUtils.setEnabled(clearButton, form.isItemLinked(attachedItem));
    }

    /**
     * True when findFirstEmptyWidget finds no invalid widget, meaning every widget reports
     * isValid. onValueChanged feeds this into form.setHighlighted.
     */
    public boolean hasNoVisibleWidget() {
        return this.findFirstEmptyWidget() == null;
    }

    /**
     * Keeps scanning after a match, but the emptyWidget == null test keeps the first invalid
     * widget in row order. Non-View widgets are skipped, and null means all are valid.
     */
    public View findFirstEmptyWidget() {
        View emptyWidget = null;
        for (MeasurementWidget widget : widgets) {
            if (!widget.isValid() && emptyWidget == null && widget instanceof View) {
                emptyWidget = (View) widget;
            }
        }
        return emptyWidget;
    }

    public MeasurementItem getAttachedItem() {
        return attachedItem;
    }

    public void addRow(WidgetEntry widgetEntry) {
        // The new row is laid out below the last added row, or at the top when this is the first
        // one.
        ViewGroup previousElement = rows.isEmpty() ? null : rows.get(rows.size() - 1);
        // Read before the widget is appended, so the first row gets 0. The lambdas below keep this
        // value for the life of the row.
        int measurementIndex = widgets.size();

        ViewGroup rowView = (ViewGroup) View.inflate(getContext(), R.layout.measurement_value_row, null);
        // The next row's BELOW rule refers to this id, so every row needs its own generated id.
        rowView.setId(View.generateViewId());

        RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (previousElement == null) {
            rowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else {
            rowParams.addRule(RelativeLayout.BELOW, previousElement.getId());
        }
        rowContainer.addView(rowView, rowParams);

        ImageButton selectButton = rowView.findViewById(R.id.selectButton);
        // Only entries with a value get a working select button, which asks the listener for the
        // entry's units. The others hide it.
        if (widgetEntry.hasValue()) {
            selectButton.setOnClickListener(v -> this.onSelectClicked(widgetEntry, v));
        } else {
            selectButton.setVisibility(View.GONE);
        }

        ImageButton menuButton = rowView.findViewById(R.id.menuButton);
        menuButton.setVisibility(widgetEntry.isEditable() ? View.VISIBLE : View.GONE);
        // The click handler is attached even when the button is hidden for non-editable entries.
        menuButton.setOnClickListener(v -> showPopupMenu(menuButton, measurementIndex, v));

        View widgetView = (View) widgetEntry.widget;
        RelativeLayout.LayoutParams widgetParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        widgetParams.setMargins(0, (int) UnitUtils.dpToPx(8.0F), 0, 0);
        int widgetContainerIndex = 0;
        // Index 0 puts the widget ahead of the row's own children from the inflated layout.
        rowView.addView(widgetView, widgetContainerIndex, widgetParams);

        rows.add(rowView);
        widgets.add(widgetEntry.widget);

        widgetEntry.widget.setOnSelectionChangedListener(value -> onValueChanged(measurementIndex, (FactMeasurementValue) value));
        widgetEntry.widget.setOnFocusNextListener(() -> this.handleFocusNext());
        widgetEntry.widget.setOnUnitChangedListener((previous, current) -> onUnitChanged(measurementIndex, previous, current));
    }

    /**
     * Expects addRow to have been called for each field already, with the first
     * choiceFields.size() widgets being SpinnerWidgets, because the cast below fails otherwise.
     * Choice rows get their options and the item's current dimension id. Value rows get unit
     * options, validation and the stored value, and the shared parts of the card are refreshed
     * last.
     */
    public void bind(PlotEditorState form, MeasurementItem attachedItem, List<Triple<DatasetDimensionMetaModel, DimensionMetaModel, List<DimensionModel>>> choiceFields, List<BrameTorModel> valueFields) {
        this.form = form;
        this.attachedItem = attachedItem;
        this.choiceFields = choiceFields;
        // Must be set before the loop, which subtracts it to index valueFields.
        this.choiceCount = choiceFields.size();
        this.valueFields = valueFields;

        // Walks widgets rather than fields, so there must be no more widgets than choice and value
        // fields together.
        for (int index = 0; index < widgets.size(); index++) {
            MeasurementWidget widget = widgets.get(index);
            if (index < choiceFields.size()) {
                Triple<DatasetDimensionMetaModel, DimensionMetaModel, List<DimensionModel>> choiceField = choiceFields.get(index);
                WidgetFactory.populateEntityChoices(choiceField.getFirst(), (SpinnerWidget) widget, choiceField.getThird());
                widget.bindValue(form, attachedItem, null, new FactMeasurementValue.EntityValueModel(form.getDimensionId(attachedItem, choiceField.getFirst())));
                continue;
            }
            BrameTorModel valueField = valueFields.get(index - choiceCount);
            FactMeasurementValue measurementValue = form.getMeasurementValue(attachedItem, valueField);
            if (valueField.getUnitId() != null) {
                UnitModel selectedUnit = null;
                // Prefer the option matching the stored value's unit id. With stored unit 7 and
                // options [5, 7], option 7 is picked.
                Integer selectedUnitId = measurementValue == null ? null : measurementValue.getValueUnitId();
                if (selectedUnitId != null) {
                    for (UnitModel option : form.getUnitOptions(valueField)) {
                        // intValue() makes the ids compare by number and not by Integer identity.
                        if (option.getId() != selectedUnitId.intValue()) continue;
                        selectedUnit = option;
                        break;
                    }
                }
                if (selectedUnit == null) {
                    // When no option matched, fall back to the unit of the stored value, or to the
                    // field's default unit when nothing is stored yet.
                    selectedUnit = measurementValue == null ? form.getUnit(valueField) : form.getUnitOf(measurementValue);
                }

                widget.setOptions(form.getUnitOptions(valueField), selectedUnit);
            } else {
                // Fields without a unit pass nulls, which SpinnerAdapterHelper treats as an order
                // to hide the unit spinner.
                widget.setOptions(null, null);
            }
            if (widget instanceof AbstractMeasurementField) {
                ((AbstractMeasurementField) widget).setValidation(valueField, form.getUnit(valueField));
            }
            // Validation is set before the value is bound, so the bound value is checked against
            // the current field and unit.
            widget.bindValue(form, attachedItem, valueField, measurementValue);
        }

        refreshFields(form);
        // setText fires the comment TextWatcher, which writes the same text back through
        // form.setComment.
        searchField.setText(form.getComment(attachedItem));
        adapter.setPhotos(attachedItem.getExtras());

        // The sync button is shown only when the form cannot be edited.
        ViewUtils.setVisible(syncButton, !form.canEdit());

        this.refreshHeader();
    }

    /**
     * When nothing has focus, getFocusedWidget gives -1, so the search starts at widget 0. Returns
     * false when no visible widget follows, leaving the caller to move focus elsewhere.
     */
    public boolean focusNextWidget() {
        int index = this.getFocusedWidget();
        MeasurementWidget widget = this.findNextWidget(index);

        if (widget == null) {
            return false;
        }

        this.focusWidget(widget);
        return true;
    }

    public void setListener(MeasurementListener listener) {
        this.listener = listener;
    }

    private void focusWidget(MeasurementWidget widget) {
        // Text fields focus their inner edit text and open the soft keyboard. Other widgets take
        // focus on the view itself.
        if (widget instanceof AbstractMeasurementField) {
            AbstractMeasurementField field = (AbstractMeasurementField) widget;
            MaterialEditText editText = field.editText;
            editText.requestFocus();
            ViewUtils.showKeyboard(editText);
        } else {
            ((View) widget).requestFocus();
        }
    }

    /**
     * Only widgets in shown rows count, so a hidden row that still holds focus is not treated as
     * the current position.
     */
    private int getFocusedWidget() {
        int index = 0;
        for (MeasurementWidget widget : widgets) {
            if (isWidgetVisible(widget) && ((View) widget).hasFocus()) {
                return index;
            }
            index++;
        }
        return -1;
    }

    private MeasurementWidget findNextWidget(int start) {
        for (int index = start + 1; index < widgets.size(); ++index) {
            MeasurementWidget widget = widgets.get(index);
            if (!isWidgetVisible(widget)) {
                continue;
            }
            return widget;
        }
        return null;
    }

    /**
     * Tests the parent row and not the widget, since refreshFields hides whole rows. isShown is
     * false if any ancestor is hidden. The widget must already sit in a row, and non-View widgets
     * count as hidden.
     */
    private boolean isWidgetVisible(MeasurementWidget widget) {
        if (!(widget instanceof View)) {
            return false;
        }
        View widgetLayout = (View) ((View) widget).getParent();
        return widgetLayout.isShown();
    }

    private void initViews() {
        inflate(getContext(), R.layout.measurement_collection_view, this);
        headerContainer = findViewById(R.id.header_container);
        titleView = findViewById(R.id.title);
        clearButton = findViewById(R.id.clearButton);
        rowContainer = findViewById(R.id.row_container);
        searchContainer = findViewById(R.id.searchContainer);
        recyclerView = findViewById(R.id.recyclerList);
        searchField = findViewById(R.id.searchField);
        // Every edit of the search field is stored as the item's comment through
        // notifySearchChanged.
        searchField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            public void afterTextChanged(Editable editable) {
                notifySearchChanged(editable);
            }
        });
        searchButton = findViewById(R.id.searchButton);
        searchButton.setOnClickListener(this::onSearchClicked);

        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this::onCancelClicked);

        syncButton = findViewById(R.id.syncButton);
        syncButton.setOnClickListener(this::onSyncClicked);

        confirmButton = findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(this::onConfirmClicked);

        // PhotoAdapter takes a FragmentActivity, so this view must live in one or the cast throws.
        adapter = new PhotoAdapter((FragmentActivity) getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // With nested scrolling off, the photo list scrolls with its enclosing container instead
        // of on its own.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);
    }

    private void onSelectClicked(WidgetEntry entry, View v) {
        if (listener != null) {
            listener.onUnitsRequested(entry.field, entry.choices);
        }
    }

    private boolean onMenuItemClicked(int measurementIndex, MenuItem item) {
        // Only the all-contexts item acts, and only once a listener and an item are present.
        // Choice rows report the dimension with its current id, and value rows report the field
        // with its current text.
        if (item.getItemId() == R.id.item_all_contexts && listener != null && attachedItem != null) {
            if (measurementIndex < choiceCount) {
                Triple<DatasetDimensionMetaModel, DimensionMetaModel, List<DimensionModel>> choiceField = choiceFields.get(measurementIndex);
                DatasetDimensionMetaModel selectedDimension = choiceField.getFirst();
                listener.onChoiceSelected(selectedDimension, form.getDimensionId(attachedItem, selectedDimension));
            } else {
                BrameTorModel valueField = valueFields.get(measurementIndex - choiceCount);
                listener.onFieldChanged(valueField, form.getMeasurementText(attachedItem, valueField));
            }
        }
        // Every menu click is reported as consumed, even when the item is ignored.
        return true;
    }

    private void showPopupMenu(ImageButton menuButton, int measurementIndex, View v) {
        PopupMenu popup = new PopupMenu(getContext(), menuButton);
        popup.inflate(R.menu.menu_dimension);
        popup.setOnMenuItemClickListener(item -> {
            return this.onMenuItemClicked(measurementIndex, item);
        });
        popup.show();
    }

    /**
     * Ignored until bind has attached an item. Picking CREATE_VALUE on a choice or ENTITY row asks
     * the listener to create a value and returns before anything is stored or refreshed. File-type
     * fields close the form through the listener without storing. Any other value is written to
     * the form, then the highlight, the auto-fill dates and the header are recomputed.
     */
    private void onValueChanged(int measurementIndex, FactMeasurementValue valueModel) {
        if (attachedItem == null) {
            return;
        }
        if (measurementIndex < choiceCount) {
            Triple<DatasetDimensionMetaModel, DimensionMetaModel, List<DimensionModel>> choiceField = choiceFields.get(measurementIndex);
            if (valueModel.getValue().equals(Choice.CREATE_VALUE)) {
                listener.onCreateValue(choiceField.getFirst(), null, choiceField.getSecond(), attachedItem);
                return;
            }
            form.setDimension(attachedItem, choiceField.getFirst(), valueModel.getValue());
        } else {
            BrameTorModel valueField = valueFields.get(measurementIndex - choiceCount);
            if (valueField.getType() == MeasurementType2.ENTITY) {
                if (valueModel.getValue().equals(Choice.CREATE_VALUE)) {
                    // getDimensionMetaModel takes the position of the trait's dimension meta among the dataset's.
                    int position = kotlin.collections.CollectionsKt.indexOfFirst(form.getDimensionMetaPairs(), pair -> java.util.Objects.equals(pair.getSecond().getId(), valueField.getDimensionMetaId()));
                    listener.onCreateValue(null, valueField, form.getDimensionMetaModel(position), attachedItem);
                    return;
                }
            }

            if (WidgetFactory.isFileType(valueField)) {
                listener.onFormClosed(attachedItem);
                return;
            }

            form.setMeasurementValue(attachedItem, valueField, valueModel);
        }

        boolean hasNoVisibleWidget = this.hasNoVisibleWidget();
        // The item is highlighted exactly when every widget reports itself valid.
        form.setHighlighted(attachedItem, hasNoVisibleWidget);

        // Auto-filled date widgets are rebound, because the stored date value may change after
        // another field is set.
        this.refreshDateWidgets();
        this.refreshHeader();
    }

    private boolean handleFocusNext() {
        return this.listener.onFocusNext(this);
    }

    private void refreshFields(PlotEditorState form) {
        for (int i = 0; i < rows.size(); i++) {
            // Choice rows are never hidden here, so only value rows are affected.
            if (i < choiceCount) continue;
            BrameTorModel valueField = valueFields.get(i - choiceCount);
            ViewGroup row = rows.get(i);
            // Visibility comes from form.isVisible for the item, so all value rows share one shown
            // or hidden state.
            boolean visible = form.isVisible(attachedItem);
            ViewUtils.setVisible(row, visible);
        }

        // The comment field is shown only when the item already has a non-empty comment, though
        // showSearch can reveal it.
        ViewUtils.setVisible(searchField, !TextUtils.isEmpty(form.getComment(attachedItem)));
        ViewUtils.setVisible(confirmButton, form.canAddPlot());
    }

    private void onUnitChanged(int measurementIndex, UnitModel previousValue, UnitModel currentValue) {
        if (attachedItem != null) {
            // Only value rows carry unit spinners, so measurementIndex - choiceCount is always a
            // valueFields index here.
            BrameTorModel valueField = valueFields.get(measurementIndex - choiceCount);
            form.setMeasurementUnit(attachedItem, valueField, currentValue);
            this.refreshHeader();
        }
    }

    private void onSearchClicked(View sender) {
        this.showSearch();
    }

    private void showSearch() {
        searchContainer.setVisibility(VISIBLE);
        searchField.setVisibility(VISIBLE);
        searchField.requestFocus();
        ViewUtils.showKeyboard(searchField);
    }

    /**
     * Cancel runs the image capture with forceRefresh false.
     */
    private void onCancelClicked(View sender) {
        this.finishWithoutSaving();
    }

    /**
     * Sync runs the same image capture with forceRefresh true.
     */
    private void onSyncClicked(View sender) {
        this.finishAndSave();
    }

    /**
     * Confirm asks the listener to cancel the item and does not save anything here.
     */
    private void onConfirmClicked(View sender) {
        this.notifyCancel();
    }

    private void finishWithoutSaving() {
        this.processAttachment(false);
    }

    private void notifyCancel() {
        if (listener != null) {
            listener.onCancelRequested(attachedItem);
        }
    }

    /**
     * Does nothing before bind. Otherwise the full text replaces the item's comment on each change
     * and the header follows.
     */
    private void notifySearchChanged(Editable editable) {
        String newName = editable.toString();
        if (attachedItem != null) {
            form.setComment(attachedItem, newName);
            this.refreshHeader();
        }
    }

    private void finishAndSave() {
        this.processAttachment(true);
    }

    /**
     * Rebinds only DATE fields flagged for auto-fill whose stored value is a DateValueModel. index
     * counts every value field, so choiceCount + index stays that field's widget.
     */
    public void refreshDateWidgets() {
        int index = 0;
        for (BrameTorModel valueField : this.valueFields) {
            if (valueField.getType() == MeasurementType2.DATE && valueField.getShouldAutoFill()) {
                int dimensionOffset = this.choiceCount + index;
                MeasurementWidget widget = this.widgets.get(dimensionOffset);
                if (widget instanceof DateWidget) {
                    DateWidget dateWidget = (DateWidget) widget;
                    FactMeasurementValue measurementValue = form.getMeasurementValue(attachedItem, valueField);
                    if (measurementValue instanceof FactMeasurementValue.DateValueModel) {
                        dateWidget.bind(form, attachedItem, valueField, (FactMeasurementValue.DateValueModel) measurementValue);
                    }
                }
            }
            ++index;
        }
    }

    /**
     * Nothing happens when no item is attached or no camera file can be made. The file name is
     * saved on the item before the capture starts. The capture gets the form's selected dimension
     * pair and the forceRefresh flag.
     */
    private void processAttachment(boolean forceRefresh) {
        if (attachedItem != null) {
            BaseActivity context = ViewUtils.getBaseActivity(this);
            Fragment support = ViewUtils.getFragment(this);
            File file = FileManager.getInstance().createCameraImageFile(context);
            if (file != null) {
                MeasurementItem item = attachedItem;
                form.setFilename(item, file.getName());
                MediaProvider mediaProvider = MediaProvider.getForFragment(support);
                Pair<Integer, Integer> dimensions = form.getSelectedDimensionPair();
                mediaProvider.captureImage(file, dimensions.getFirst(), dimensions.getSecond(), forceRefresh);
            }
        }
    }

    /**
     * Callbacks the host supplies for actions the card hands off: unit picking, cancel, form
     * close, menu reports, focus moves past the last widget, and creating new dimension values.
     */
    public interface MeasurementListener {
        void onUnitsRequested(BrameTorModel field, List<UnitModel> units);

        void onCancelRequested(MeasurementItem item);

        void onFormClosed(MeasurementItem item);

        void onChoiceSelected(DatasetDimensionMetaModel dimension, String value);

        void onFieldChanged(BrameTorModel field, String text);

        boolean onFocusNext(MeasurementCollectionView view);

        void onCreateValue(DatasetDimensionMetaModel dimension, BrameTorModel field, DimensionMetaModel dimensionModel, MeasurementItem item);
    }

}
