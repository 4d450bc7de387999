/*
 * Shows one trial's observations as a scrolling grid and passes user actions on to an
 * ObservationPresenter. A ValuesLayoutManager lays out the values recycler. A vertical header list
 * beside it and one horizontal recycler per row are tied to it through ScrollSync, so all of them
 * move together. showObservation is the main entry: it sizes columns with ColumnSizes, builds the
 * grid on its first call and only refreshes adapters afterwards, then binds row heights, the
 * selection and scroll offsets. Dialogs, menus and app bar work go to OverviewActions; the cell,
 * row and date callbacks do nothing until setPresenter supplies a presenter.
 */
package com.belvania.fieldtrials.overview.views;

import views.AccuracyStatusHelper;
import views.ObservationView;
import app.valdalor.SpacingDecoration;
import views.OverviewActions;

import app.trial.TrialDataController;

import com.belvania.fieldtrials.utils.UnitUtils;
import com.belvania.fieldtrials.utils.ViewUtils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.overview.edit.ObservationEditView;
import com.belvania.fieldtrials.synccheck.SyncCheckView;

import analytics.AnalyticsEventSink;

import com.belvania.fieldtrials.mvvm.ui.views.alertdialog.AlertDialogResData;
import app.changereason.ChangeReasonOption;
import app.overview.adapter.CellAdapter;
import app.overview.adapter.SimpleValuesAdapter;
import app.overview.adapter.SummaryAdapter;
import androidx.core.util.Consumer;
import app.picture.MeasurementEditor;

import observation.DateFilterController;
import observation.ChangeReasonCallback;
import observation.ObservationPresenter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class ValuesOverviewView extends FrameLayout
        implements
        SimpleValuesAdapter.ItemSelectListener, CellAdapter.CellActions, SummaryAdapter.SummaryListener, Toolbar.OnMenuItemClickListener, ObservationView
{
    // ***** Variables ***************************************************************************************************************************************
    private final List<RecyclerView> columnRecyclers = new ArrayList<>();

    // Presenter
    private ObservationPresenter listener = null;
    /**
     * Set after the first setupGrid. Later showObservation calls only refresh layout and adapters.
     */
    private boolean initialized = false;
    /**
     * The valueIndex being edited, or -1 when there is no editor. onLayoutChanged scrolls back to
     * it.
     */
    private int selectedIndex = -1;

    public AppBarView appBarView;
    TextView titleView;

    LinearLayout headerRow;
    View topShadowView;
    View leftShadowView;
    View dividerView;
    View headerDividerView;
    TextView summaryText;

    LinearLayout rowLabelsContainer;
    LinearLayout columnsContainer;
    RecyclerView headerRecycler;
    RecyclerView valuesRecycler;

    ObservationEditView observationEditView;
    View saveButton;
    ProgressBar progressBar;

    private final SyncCheckView primarySyncCheck;
    private final SyncCheckView secondarySyncCheck;
    private final View editHintView;

    /**
     * Links recyclers so that a scroll in one is repeated in its targets. scrollByUnsynced moves a
     * single recycler without passing the scroll on.
     */
    private final ScrollSync scrollSync = new ScrollSync();
    /**
     * Top of the header row tapped in onRowSelected. The next showObservation applies it once and
     * then resets it to 0.
     */
    private int pendingScrollOffset = 0;
    private final DateFilterController dateHelper;
    private final AccuracyStatusHelper contextHelper;

// ***** Constructors *************************************************************************************************************************************

    public ValuesOverviewView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The template is inflated with attach set to true, so it becomes this FrameLayout's
        // children and later findViewById calls on this view reach them.
        View rootView = LayoutInflater.from(context).inflate(R.layout.v_3_values_overview_template, this, true);
        appBarView = rootView.findViewById(R.id.appBar);
        titleView = rootView.findViewById(R.id.preview_warning);
        headerRow = rootView.findViewById(R.id.plot_header_row);
        topShadowView = rootView.findViewById(R.id.header_shadow);
        leftShadowView = rootView.findViewById(R.id.plot_side_shadow);
        dividerView = rootView.findViewById(R.id.header_divider);
        headerDividerView = rootView.findViewById(R.id.plot_side_divider);
        summaryText = rootView.findViewById(R.id.site_summary);
        rowLabelsContainer = rootView.findViewById(R.id.values_row_headers);
        columnsContainer = rootView.findViewById(R.id.values_column_headers);
        headerRecycler = rootView.findViewById(R.id.values_recycler_header);
        valuesRecycler = rootView.findViewById(R.id.values_recycler_vertical);
        observationEditView = rootView.findViewById(R.id.weather_view);
        saveButton = rootView.findViewById(R.id.overview_save);
        progressBar = rootView.findViewById(R.id.progress);

        appBarView.setNavigationListener(() -> onAppBarAction());

        primarySyncCheck = findViewById(R.id.info_sync_check);
        secondarySyncCheck = findViewById(R.id.info_sync_check_secondary);
        editHintView = findViewById(R.id.edit_hint_text);

        // Draws the submitting banner above sibling views in the frame.
        titleView.bringToFront();

        // Depends on the header row's layout: child 0 is the date label and child 1 is the
        // divider.
        TextView dateHeader = (TextView) headerRow.getChildAt(0);
        dateHeader.setText(R.string.date_column);

        View headerDivider = headerRow.getChildAt(1);
        headerDivider.setBackground(ContextCompat.getDrawable(context, R.drawable.divider_horizontal));

        // Keep the header list and the values grid scrolling together
        headerRecycler.setLayoutManager(new LinearLayoutManager(context));
        headerRecycler.addItemDecoration(new SpacingDecoration(0, ValuesLayoutManager.dividerSize));
        // Attached in both directions so that whichever of the two the user drags moves the other.
        scrollSync.attachScrollSync(headerRecycler, valuesRecycler, false);
        scrollSync.attachScrollSync(valuesRecycler, headerRecycler, false);
        // The edge shadows depend on the grid's offsets, so they are checked again on every
        // scroll.
        valuesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateLeftShadow();
                updateTopShadow();
            }
        });
        // A layout change can move the selected value out of view; onLayoutChanged brings it back
        // and refreshes the top shadow.
        valuesRecycler.addOnLayoutChangeListener((view, _left, _top, _right, _bottom, _oldLeft, _oldTop, _oldRight, _oldBottom) -> {
            onLayoutChanged(view, _left, _top, _right, _bottom, _oldLeft, _oldTop, _oldRight, _oldBottom);
        });

        // Change animations are off so that a rebound item redraws in place instead of
        // cross-fading.
        final SimpleItemAnimator itemAnimator = (SimpleItemAnimator) valuesRecycler.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }

        // Dates picked in the date filter reach the presenter through onDateSelected.
        dateHelper = new DateFilterController(this, selection -> onDateSelected(selection));

        contextHelper = new AccuracyStatusHelper(getContext());
    }

    @Override public ObservationPresenter getPresenter() { return this.listener; }
    @Override public AppBarView getAppBar() { return this.appBarView; }
    @Override public SyncCheckView getSyncCheckView() { return this.primarySyncCheck; }
    @Override public SyncCheckView getSecondarySyncCheck() { return this.secondarySyncCheck; }
    @Override public AccuracyStatusHelper getAccuracyDialog() { return contextHelper; }

// ***** Private Methods **********************************************************************************************************************************

    private int getChildTopAt(RecyclerView recyclerView, int childPosition) {
        // Returns the top of the view laid out at childPosition. It returns 0 when there is no
        // layout manager or when that position is not currently laid out.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) return 0;
        View child = layoutManager.findViewByPosition(childPosition);
        if (child == null) return 0;
        return child.getTop();
    }

    /**
     * Builds the grid once. It creates one row label and one horizontal recycler per row from
     * getColumnCount, then sets the values layout manager, its first grid setup and the adapters.
     */
    private void setupGrid(TrialDataController data, ColumnSizes sizes, int headerColumnIndex) {
        summaryText.setText(getContext().getString(R.string.data_navigation_summary, data.getTrialName()));
        headerDividerView.setVisibility(View.VISIBLE);
        dividerView.setVisibility(View.VISIBLE);
        headerRow.setVisibility(View.VISIBLE);
        rowLabelsContainer.setVisibility(View.VISIBLE);
        rowLabelsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        int cellCount = data.getColumnCount();
        for (int i = 0; i < cellCount; i++) {
            inflater.inflate(R.layout.data_navigation_cell_row_header, rowLabelsContainer);
        }

        // One horizontal recycler per row label, all scrolling in sync with the values grid
        columnsContainer.setVisibility(View.VISIBLE);
        columnsContainer.removeAllViews();
        columnRecyclers.clear();
        for (int i = 0; i < cellCount; i++) {
            RecyclerView column = new RecyclerView(getContext());
            // Gives each row recycler its own positive id.
            column.setId(i + 1);
            column.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
            column.setAdapter(new CellAdapter(this));
            column.addItemDecoration(new SpacingDecoration(ValuesLayoutManager.dividerSize, 0));
            column.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Each new row recycler is linked both ways to the values grid and to every earlier
            // row, so after the loop every pair is linked. With 3 rows that makes 3 grid links and
            // 3 row-to-row links, each in both directions.
            scrollSync.attachScrollSync(column, valuesRecycler, true);
            scrollSync.attachScrollSync(valuesRecycler, column, true);
            for (RecyclerView other : columnRecyclers) {
                scrollSync.attachScrollSync(column, other, true);
                scrollSync.attachScrollSync(other, column, true);
            }
            columnsContainer.addView(column);
            columnRecyclers.add(column);
        }

        // The layout manager must be set before updateScrollPosition, because that method returns
        // early without one.
        ValuesLayoutManager manager = new ValuesLayoutManager();
        valuesRecycler.setLayoutManager(manager);

        // Update layout once
        updateScrollPosition(data, sizes, headerColumnIndex, 0);

        // Update adapters
        headerRecycler.setAdapter(new SummaryAdapter(getContext(), this, data, headerColumnIndex, sizes));
        valuesRecycler.setAdapter(new SimpleValuesAdapter(data, this));
    }

    private void onAppBarAction() {
        listener.onBackPressed();
    }

    /**
     * Runs on every layout change of the values grid; with no selection (selectedIndex -1) only
     * the shadow is updated.
     */
    private void onLayoutChanged(View view, int _left, int _top, int _right, int _bottom, int _oldLeft, int _oldTop, int _oldRight, int _oldBottom) {
        updateTopShadow();

        if (this.selectedIndex > -1) {
            scrollValuesTo(this.selectedIndex);
        }
    }

    private void onDateSelected(Date selection) {
        if (this.listener != null) this.listener.confirmChangeDate(selection);
    }

    /**
     * Setting layout params asks for a new layout pass, so it happens only when the width actually
     * differs.
     */
    private void setViewWidth(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params.width != width) {
            params.width = width;
            view.setLayoutParams(params);
        }
    }

    /**
     * Aligns the row recyclers and the header list with the grid. Each one is reset to its first
     * item and then moved by the grid's left or top offset without propagating to its linked
     * recyclers. The reset makes the result an absolute position instead of one added to the
     * current scroll.
     */
    private void syncScrollOffsets() {
        ValuesLayoutManager layoutManager = (ValuesLayoutManager) valuesRecycler.getLayoutManager();
        if (layoutManager == null) return;
        int leftOffset = layoutManager.getLeft();
        for (RecyclerView recycler : columnRecyclers) {
            recycler.scrollToPosition(0);
            scrollSync.scrollByUnsynced(recycler, leftOffset, 0);
        }
        int topOffset = layoutManager.getTop();
        headerRecycler.scrollToPosition(0);
        scrollSync.scrollByUnsynced(headerRecycler, 0, topOffset);
    }

    /**
     * Row heights come from ColumnWidths. A row that isCellCounted rejects gets height 0 and no
     * margin, so it takes no space but keeps its index. Counted rows get a 1dp top margin that
     * matches their row label.
     */
    private void updateColumnHeights(TrialDataController data, ColumnSizes sizes, ColumnWidths widths) {
        int count = 0;
        for (RecyclerView column : columnRecyclers) {
            int height = 0;
            int topMargin = 0;
            if (data.isCellCounted(count)) {
                height = widths.getWidth(count);
                topMargin = (int) UnitUtils.dpToPx(1);
            }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) column.getLayoutParams();
            // Update column height if changed
            if (params.height != height || params.topMargin != topMargin) {
                params.height = height;
                params.setMargins(0, topMargin, 0, 0);
                column.setLayoutParams(params);
            }

            // count is the row index handed to each row's adapter.
            CellAdapter adapter = (CellAdapter) column.getAdapter();
            if (adapter != null) adapter.setData(data, count, sizes, widths);
            count++;
        }
    }

    /**
     * Each label gets the same height and 1dp top margin as its row recycler, and it is hidden
     * when its row is not counted.
     */
    private void updateRowLabels(TrialDataController data, ColumnWidths widths) {
        for (int i = 0; i < rowLabelsContainer.getChildCount(); i++) {
            View header = rowLabelsContainer.getChildAt(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, widths.getWidth(i));
            params.setMargins(0, (int) UnitUtils.dpToPx(1), 0, 0);
            header.setLayoutParams(params);
            ViewUtils.setVisible(header, data.isCellCounted(i));
        }

        // Assumes each label root is a ViewGroup whose first child is the TextView. Labels are
        // single-line only while widths.isFirst() holds.
        for (int i = 0; i < rowLabelsContainer.getChildCount(); i++) {
            ViewGroup wrapper = (ViewGroup) rowLabelsContainer.getChildAt(i);
            TextView label = (TextView) wrapper.getChildAt(0);
            label.setSingleLine(widths.isFirst());
            label.setText(data.getCellCodeLabel(i));
        }
    }

    /**
     * Puts the guideline at 55% of the width in edit mode and at the far edge otherwise. A layout
     * without this guideline is left unchanged.
     */
    private void updateGuideline(boolean editMode) {
        Guideline guideline = this.findViewById(R.id.guideline_left);
        if (guideline != null) guideline.setGuidelinePercent(editMode ? 0.55f : 1.0f);
    }

    /**
     * getLeft and getTop of ValuesLayoutManager are read as its scroll offsets, just as
     * syncScrollOffsets uses them. A shadow shows only once the grid has moved away from that
     * edge.
     */
    private void updateLeftShadow() {
        ValuesLayoutManager layoutManager = (ValuesLayoutManager) valuesRecycler.getLayoutManager();
        if (layoutManager == null) return;
        if (layoutManager.getLeft() > 0) {
            leftShadowView.setVisibility(View.VISIBLE);
        } else {
            leftShadowView.setVisibility(View.INVISIBLE);
        }
    }

    private void updateTopShadow() {
        ValuesLayoutManager layoutManager = (ValuesLayoutManager) valuesRecycler.getLayoutManager();
        if (layoutManager == null) return;
        if (layoutManager.getTop() > 0) {
            topShadowView.setVisibility(View.VISIBLE);
        } else {
            topShadowView.setVisibility(View.INVISIBLE);
        }
    }

    // Passes the grid dimensions and the scroll offset to the values layout manager
    private void updateScrollPosition(TrialDataController data, ColumnSizes sizes, int headerColumnIndex, int scrollOffset) {
        // Called before the adapters exist in setupGrid. It does nothing if the values recycler
        // has no layout manager yet.
        ValuesLayoutManager manager = (ValuesLayoutManager) valuesRecycler.getLayoutManager();
        if (manager == null) return;
        // The header row height measured for headerColumnIndex is passed on together with
        // getCellsPerPlot columns and getPlotCount rows.
        int rowHeaderHeight = SummaryAdapter.measureRowHeight(getContext(), headerColumnIndex, sizes);
        manager.setGrid(data.getCellsPerPlot(), data.getPlotCount(), sizes.getColumnWidths(), rowHeaderHeight, scrollOffset);
    }

    @Override
    public void showObservation(TrialDataController data, int headerColumnIndex, Set expandedColumns, MeasurementEditor editor, GeoJSONPoint location) {
        // A non-null flag value is shown as a warning dialog before the grid is drawn.
        if (data.getCellFlagSet().getValue() != null) {
            showMessage(getContext().getString(R.string.generic_warning), data.getCellFlagSet().getValue());
        }
        ViewUtils.setVisible(titleView, data.isSubmitting());

        // Widths are measured against the grid's current width. Before the first layout that width
        // is 0, so any non-empty set of columns overflows it and the capped widths are used.
        ColumnSizes sizes = new ColumnSizes(getContext(), data, expandedColumns, valuesRecycler.getWidth());

        // The header column width goes to the header list, the header row and the row labels, so
        // the side column has a single width.
        int value = (int) sizes.cellHelper.getColumnWidth(headerColumnIndex);
        setViewWidth(headerRecycler, value);
        setViewWidth(headerRow, value);
        setViewWidth(rowLabelsContainer, value);

        // Later calls reuse the recyclers and only push new data. They apply the offset saved by
        // onRowSelected once.
        if (initialized) {
            // Update layout
            updateScrollPosition(data, sizes, headerColumnIndex, pendingScrollOffset);
            pendingScrollOffset = 0;

            // Update adapters
            SimpleValuesAdapter adapter = (SimpleValuesAdapter) valuesRecycler.getAdapter();
            if (adapter != null) adapter.setValues(data);

            SummaryAdapter summaryAdapter = (SummaryAdapter) headerRecycler.getAdapter();
            if (summaryAdapter != null) {
                summaryAdapter.update(getContext(), data, headerColumnIndex, sizes);
            }
        } else {
            setupGrid(data, sizes, headerColumnIndex);
            initialized = true;
        }

        // Row sizes, the selection and offsets are bound on every call. syncScrollOffsets runs
        // last so that recyclers just created by setupGrid start at the grid's offsets.
        bindObservation(data, headerColumnIndex, sizes);
        bindSelection(data, editor, location);
        syncScrollOffsets();
    }

    @Override
    public void setData(TrialDataController data) {
        SimpleValuesAdapter adapter = (SimpleValuesAdapter) valuesRecycler.getAdapter();
        if (adapter != null) adapter.setValues(data);
    }

    @Override
    public void scrollToEntry(TrialDataController data, int headerColumnIndex, int exception, int position) {
        // Each start uses a fresh scroller, since a smooth scroller serves a single run.
        RecyclerView.SmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            // -1 is LinearSmoothScroller.SNAP_TO_START, so the target cell stops at the start edge
            // of its row.
            @Override
            protected int getHorizontalSnapPreference() {
                return -1;
            }
        };
        scroller.setTargetPosition(position);
        // exception picks the row recycler to scroll, and position is the cell within that row.
        RecyclerView.LayoutManager layoutManager = columnRecyclers.get(exception).getLayoutManager();
        if (layoutManager != null) layoutManager.startSmoothScroll(scroller);
    }

    @Override
    public void scrollToItem(TrialDataController data, int headerColumnIndex) {
        headerRecycler.smoothScrollToPosition(headerColumnIndex);
    }

    public void scrollValuesTo(int index) {
        ValuesLayoutManager layoutManager = (ValuesLayoutManager) valuesRecycler.getLayoutManager();
        if (layoutManager != null) layoutManager.scrollByCell(valuesRecycler, index);
    }

    @Override
    public void updateMenu(TrialDataController data, MeasurementEditor editor, GeoJSONPoint location) {
        OverviewActions.bindSelection(this, data, editor, location);
    }

    /**
     * Labels and row recyclers share one ColumnWidths so their heights agree. With null data
     * nothing is changed.
     */
    public void bindObservation(TrialDataController data, int headerColumnIndex, ColumnSizes sizes) {
        if (data == null) return;

        ColumnWidths dimensions = new ColumnWidths(getContext(), data, sizes, headerColumnIndex);

        updateRowLabels(data, dimensions);
        updateColumnHeights(data, sizes, dimensions);
    }

    @Override
    public int getAdapterPosition(TrialDataController data, int valueIndex) {
        // Returns the cell that findNextEmptyCell finds starting from valueIndex.
        return data.findNextEmptyCell(valueIndex);
    }

    @Override
    public void showNoteDialog(String observationCode, ChangeReasonOption changeReasonOption) {
        OverviewActions.showNoteDialog(this, observationCode, changeReasonOption);
    }

    @Override
    public void showAlertDialog(AlertDialogResData alertData) {
        // Buttons are added only when their text is non-null. A button with no click callback just
        // closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle(alertData.getTitle()).setMessage(alertData.getMessage());

        if (alertData.getNegativeButtonText() != null) {
            builder.setNegativeButton(alertData.getNegativeButtonText(), (dialog, which) -> { if (alertData.getOnNegativeButtonClicked() != null) alertData.getOnNegativeButtonClicked().invoke(dialog, which); });
        }

        if (alertData.getPositiveButtonText() != null) {
            builder.setPositiveButton(alertData.getPositiveButtonText(), (dialog, which) -> { if (alertData.getOnPositiveButtonClicked() != null) alertData.getOnPositiveButtonClicked().invoke(dialog, which); });
        }

        builder.show();
    }

    public void showMessage(String title, String message) {
        OverviewActions.showAlert(this, title, message);
    }

    @Override
    public void setSelectedLocation(MeasurementEditor editor) {
        observationEditView.setObservation(editor);
    }

    @Override
    public void bindSelection(TrialDataController data, MeasurementEditor editor, GeoJSONPoint location) {
        // selectedIndex follows the editor, so layout changes keep the edited value in view. The
        // edit panel, its hint and the guideline all switch on whether an editor is given, and the
        // save button's visibility and clickability both follow the save state.
        selectedIndex = (editor == null) ? -1 : editor.valueIndex;
        boolean isEditMode = (editor != null);
        ViewUtils.setVisible(observationEditView, isEditMode);
        ViewUtils.setVisible(editHintView, isEditMode);
        observationEditView.setObservation(editor);
        updateGuideline(isEditMode);
        ViewUtils.setVisible(saveButton, data.getSaveState().getValue());
        saveButton.setClickable(data.getSaveState().getValue());
        bindLocation(data, editor, location);
    }

    public void bindLocation(TrialDataController data, MeasurementEditor selection, GeoJSONPoint location) {
        OverviewActions.bindAppBar(this, data, selection, location);
    }

    @Override
    public void setEditPoint(GeoJSONPoint location) {
        observationEditView.setLocation(location);
    }

    @Override
    public void setDate(Date date) {
        this.dateHelper.setDate(date);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar takes no space.
     */
    @Override
    public void setProgressVisible(boolean loading) { progressBar.setVisibility(loading ? View.VISIBLE : View.GONE); }

    @Override
    public void updatePopupMenu(boolean hasChanges, boolean canSync) {
        OverviewActions.showOverflowMenu(this, hasChanges, canSync);
    }

    @Override public void updateAppBarEnabled(AppBarView appBar, MeasurementEditor selection) {
        OverviewActions.updateBackEnabled(this, appBar, selection);
    }

    @Override
    public void runOnAppBar(Consumer consumer) {
        // The consumer runs only when the edit view currently has an app bar.
        AppBarView appBar = observationEditView.getWidgetAppBar();
        if (appBar != null) consumer.accept(appBar);
    }

    @Override
    public void updateAppBar(AppBarView appBar, TrialDataController data, MeasurementEditor selection, GeoJSONPoint location) {
        OverviewActions.bindLocationAccuracy(this, appBar, data, selection, location);
    }

    @Override
    public void updateNavigation(AppBarView appBar, TrialDataController data, MeasurementEditor selection, GeoJSONPoint location) {
        OverviewActions.configureAppBar(this, appBar, data, selection, location);
    }

    /**
     * Asks the presenter to confirm with no edit; skipped while none is set.
     */
    @Override
    public void prepareMenu() { if (this.listener != null) this.listener.confirmEdit(null); }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        return OverviewActions.handleToolbarAction(this, menuItem);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Restored recyclers can carry their own saved positions, so they are aligned to the
        // grid's offsets again.
        super.onRestoreInstanceState(state);
        syncScrollOffsets();
    }

    // ***** SimpleValuesAdapter.ItemSelectListener *******************************************************************

    @Override
    public void onItemSelected(int position) {
        if (this.listener != null) listener.editRowAndSave(position);
    }

    // ***** SummaryListener *****************************************************************************************

    @Override
    public void onRowSelected(int position) {
        if (this.listener != null) {
            // The tapped row's current top is saved before toggleHeaderMode. The header list is
            // then scrolled back to that offset so the row keeps its place on screen, and the next
            // showObservation passes the same offset to the grid.
            int offset = this.pendingScrollOffset = this.getChildTopAt(headerRecycler, position);
            this.listener.toggleHeaderMode();
            LinearLayoutManager layoutManager = (LinearLayoutManager) headerRecycler.getLayoutManager();
            if (layoutManager != null) layoutManager.scrollToPositionWithOffset(position, offset);
        }
    }

    @Override
    public void onRowAction(int position) {
        if (listener != null) listener.addPlotAt(position);
    }

    // ***** CellActions **********************************************************************************************************************

    @Override
    public void onItemCopy(int plotIndex, int rowIndex) {
        // Cell actions go straight to the presenter and are dropped while none is set.
        if (listener != null) listener.deleteRow(plotIndex, rowIndex);
    }

    @Override
    public void onItemEdit(int plotIndex, int rowIndex, int columnIndex) {
        if (listener != null) listener.duplicateRow(plotIndex, rowIndex, columnIndex);
    }

    @Override
    public void onItemOpen(int plotIndex, int rowIndex) {
        if (listener != null) listener.onHeaderClick(plotIndex, rowIndex);
    }

    @Override
    public void onItemRemove(int plotIndex) {
        if (this.listener != null) listener.changeDateAt(plotIndex);
    }

    @Override
    public void setEditorListener(Consumer listener) {
        observationEditView.setAnswers(listener);
    }

    @Override
    public void onMenuClick(View view) { OverviewActions.onPreviousClick(this, view); }

    @Override
    public void onViewClick(View view) { OverviewActions.onNextClick(this, view); }

    @Override
    public void showRangeDialog(int plotIndex, int start, int finish) {
        OverviewActions.showDeleteDialog(this, plotIndex, start, finish);
    }

    @Override
    public void showChangeReasonDialog(int position, Object item, AnalyticsEventSink sink, List changeReasons, ChangeReasonCallback focusListener, Consumer callback) {
        OverviewActions.showChangeReason(this, position, item, sink, changeReasons, focusListener, callback);
    }

    @Override
    public void setPresenter(ObservationPresenter listener) {
        // The edit view gets the same presenter as its callback, so edits made there report to it
        // as well.
        this.listener = listener;
        this.observationEditView.setCallback(listener);
    }
}
