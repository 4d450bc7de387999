/*
 * Shows trial values as a vertical RecyclerView list beside an edit panel for one selected value,
 * driven by an ObservationPresenter through the ObservationView methods. Row events arrive through
 * GroupedValuesAdapter.ValueListener and are forwarded to the presenter. bindSelection, also
 * reached from showObservation, stores the selected value index in pendingPosition, rebinds the
 * adapter and shows or hides the edit panel. Each later layout change posts a scroll that brings
 * that row into view. Dialogs and app bar setup are delegated to OverviewActions' static methods,
 * which receive this view and call back into it, for example updateNavigation into
 * configureAppBar. Callbacks that forward to the presenter, such as onValueSelected, do nothing
 * until setPresenter has supplied one.
 */
package views;

import androidx.core.util.Consumer;
import com.belvania.fieldtrials.utils.UnitUtils;
import com.belvania.fieldtrials.utils.ViewUtils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.AnalyticsEventSink;

import app.changereason.ChangeReasonOption;
import app.overview.adapter.GroupedValuesAdapter;
import app.picture.MeasurementEditor;
import app.trial.TrialDataController;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.overview.edit.ObservationEditView;
import com.belvania.fieldtrials.synccheck.SyncCheckView;

import com.belvania.fieldtrials.mvvm.ui.views.alertdialog.AlertDialogResData;

import observation.DateFilterController;
import observation.ChangeReasonCallback;
import observation.ObservationPresenter;

import java.util.Date;
import java.util.List;
import java.util.Set;

public class LinearOverviewView extends FrameLayout implements ObservationView, GroupedValuesAdapter.ValueListener {

    private final TextView statusView;
    private final RecyclerView recyclerView;
    private final TextView subtitleView;
    private final AppBarView appBar;
    private final ProgressBar progressBar;
    private final ObservationEditView editView;
    private final View placeholderView;
    private final View actionPanel;
    private final View footerView;

    /**
     * Adapter value position most recently scrolled to, or -1. It lets scrollToPendingPosition
     * skip repeated scrolls to the same row while the list bounds stay put.
     */
    private int lastScrolledPosition = -1;
    /**
     * Value index of the current selection written by bindSelection, or -1 when nothing is
     * selected. It is read after every layout change.
     */
    private int pendingPosition = -1;

    /**
     * Built with dispatchDate as its callback, which is how a date from the picker reaches the
     * presenter.
     */
    private final DateFilterController dateHelper;
    private final AccuracyStatusHelper accuracyHelper;
    private ObservationPresenter presenter = null;
    private final SyncCheckView primarySyncCheck;
    private final SyncCheckView secondarySyncCheck;

    public LinearOverviewView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // attachToRoot is true, so the inflated views become children of this frame and the
        // findViewById calls below can resolve them at once.
        LayoutInflater.from(context).inflate(R.layout.list_details, this, true);
        this.statusView = findViewById(R.id.status);
        this.recyclerView = findViewById(R.id.recyclerViewList);
        this.appBar = findViewById(R.id.appBar);
        this.appBar.setNavigationListener(() -> onNavigationClick());
        this.editView = findViewById(R.id.activity_overview_observationEdit);
        this.placeholderView = findViewById(R.id.frame);
        this.subtitleView = findViewById(R.id.subtitle);
        this.actionPanel = findViewById(R.id.observationActionPanel);
        this.footerView = findViewById(R.id.mapFiltersLinearBottom);
        this.primarySyncCheck = findViewById(R.id.count);
        this.secondarySyncCheck = findViewById(R.id.additionalCount);
        this.progressBar = findViewById(R.id.activity_overview_instanceListProgress);
        // Moves the status text above its siblings in drawing order, so the list does not cover
        // it.
        this.statusView.bringToFront();
        // Every helper below casts the layout manager to LinearLayoutManager, so it must stay that
        // type.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(context));
        this.recyclerView.addItemDecoration(new SpacingDecoration());
        this.recyclerView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onLayoutChanged(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        // Every scroll changes which row is first fully visible, so the footer visibility is
        // checked again.
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateFilterVisibility();
            }
        });
        this.dateHelper = new DateFilterController(this, this::dispatchDate);
        this.accuracyHelper = new AccuracyStatusHelper(getContext());
    }

    private void onNavigationClick() {
        this.presenter.onBackPressed();
    }

    // Scrolls to the selected value when it changed or the list's vertical bounds moved.
    private void scrollToPendingPosition(int top, int oldTop, int bottom, int oldBottom) {
        // top != oldTop means the top edge moved, and bottom != oldBottom means the bottom edge
        // moved.
        int position = pendingPosition;
        // Example: with pendingPosition 7 and lastScrolledPosition 7 and unchanged bounds, nothing
        // happens. If bottom then changes from 1200 to 800, the scroll to row 7 runs again. A
        // pendingPosition of -1 never scrolls.
        if (position > -1 && (lastScrolledPosition != position || top != oldTop || bottom != oldBottom)) {
            lastScrolledPosition = position;
            scrollToAdapterPosition(position);
        }
    }

    private void onLayoutChanged(View v, int left, int top, int right, int bottom,
                                 int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The scroll is posted rather than run inside the layout callback, so it runs after the
        // current layout pass, when the visible positions match the new bounds.
        recyclerView.post(() -> scrollToPendingPosition(top, oldTop, bottom, oldBottom));
    }

    private void dispatchDate(Date date) {
        if (this.presenter != null) {
            this.presenter.confirmChangeDate(date);
        }
    }

    private void scrollTo(LinearLayoutManager layoutManager, int index) {
        if (index >= 0) {
            // The offset is half the list height, so the target row's top edge lands at the
            // vertical middle. For example, a 1000 px list puts the row top at 500 px. Negative
            // indexes are ignored.
            layoutManager.scrollToPositionWithOffset(index, recyclerView.getHeight() / 2);
        }
    }

    private void scrollToAdapterPosition(int position) {
        GroupedValuesAdapter adapter = (GroupedValuesAdapter) this.recyclerView.getAdapter();
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (adapter == null || layoutManager == null) {
            return;
        }
        // Maps the value position to an adapter index. A negative result means there is no
        // matching row, and no scroll follows.
        int index = adapter.findHeaderPosition(position);
        // No scroll happens when the index lies within the completely visible rows.
        if (index > -1 && (index < layoutManager.findFirstCompletelyVisibleItemPosition() || index > layoutManager.findLastCompletelyVisibleItemPosition())) {
            scrollTo(layoutManager, index);
        }
    }

    private void updateGuideline(boolean observation) {
        Guideline guideline = findViewById(R.id.gl);
        if (guideline != null) {
            // With a selection the guideline sits at 55% of the parent, which splits the space
            // with the edit panel. Without one it sits at 100%, giving the whole space to the
            // list.
            guideline.setGuidelinePercent(observation ? 0.55F : 1.0F);
        }
    }

    // Shows the bottom view only while the first visible row is a regular value row.
    private void updateFilterVisibility() {
        GroupedValuesAdapter adapter = (GroupedValuesAdapter) this.recyclerView.getAdapter();
        LinearLayoutManager layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
        if (adapter == null || layoutManager == null) {
            return;
        }
        // Returns -1 when no row is fully visible. The range check also rejects indexes at or
        // beyond the adapter count.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position <= -1 || position >= adapter.getItemCount() || adapter.isHeaderType(position) || adapter.isSpacerType(position)) {
            this.footerView.setVisibility(View.GONE);
        } else {
            this.footerView.setVisibility(View.VISIBLE);
            // The footer is shown first, then the adapter is asked to bind header content for that
            // row. The same footer view was handed to the adapter in setData.
            adapter.bindHeader(position);
        }
    }

    @Override
    public void showObservation(TrialDataController trialDataController, int headerMode, Set<String> expanded, MeasurementEditor measurementEditor, GeoJSONPoint geoJSONPoint) {
        // A missing fact is shown as the message of a titled dialog, and the list is still bound
        // afterwards.
        if (trialDataController.getMissingFact().getValue() != null) {
            showMessageDialog(getContext().getString(R.string.missing_fact), trialDataController.getMissingFact().getValue());
        }
        ViewUtils.setVisible(this.statusView, trialDataController.isStatusVisible());
        this.subtitleView.setText(getContext().getString(R.string.observation_count, trialDataController.getObservationCount()));
        bindSelection(trialDataController, measurementEditor, geoJSONPoint);
    }

    @Override
    public void prepareMenu() {
        // Calls confirmEdit with null when the menu is prepared, but only once a presenter is set.
        if (this.presenter != null) {
            this.presenter.confirmEdit(null);
        }
    }

    @Override
    public void onMenuClick(View view) {
        OverviewActions.onPreviousClick(this, view);
    }

    @Override
    public void showChangeReasonDialog(int selectedIndex, Object selectedValue, AnalyticsEventSink analytics, List<ChangeReasonOption> options, ChangeReasonCallback callback, Consumer onDone) {
        OverviewActions.showChangeReason(this, selectedIndex, selectedValue, analytics, options, callback, onDone);
    }

    @Override
    public void runOnAppBar(Consumer consumer) {
        // The consumer runs only when the edit view exposes its own app bar. Otherwise the call
        // does nothing.
        AppBarView widgetAppBar = this.editView.getWidgetAppBar();
        if (widgetAppBar != null) {
            consumer.accept(widgetAppBar);
        }
    }

    @Override
    public void setSelectedLocation(MeasurementEditor measurementEditor) {
        this.editView.setObservation(measurementEditor);
    }

    @Override
    public void setEditPoint(GeoJSONPoint point) {
        this.editView.setLocation(point);
    }

    @Override
    public void updateAppBarEnabled(AppBarView appBarView, MeasurementEditor measurementEditor) {
        OverviewActions.updateBackEnabled(this, appBarView, measurementEditor);
    }

    @Override
    public void setProgressVisible(boolean visible) {
        this.progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void scrollToItem(TrialDataController trialDataController, int section) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
        GroupedValuesAdapter adapter = (GroupedValuesAdapter) this.recyclerView.getAdapter();
        if (layoutManager == null || adapter == null) {
            return;
        }
        // Offset 0 places the section's first row at the top edge, unlike scrollTo, which centers
        // its row.
        layoutManager.scrollToPositionWithOffset(adapter.getFirstPosition(section), 0);
    }

    public void showMessageDialog(String title, String message) {
        OverviewActions.showAlert(this, title, message);
    }

    public void bindAppBar(TrialDataController trialDataController, MeasurementEditor measurementEditor, GeoJSONPoint geoJSONPoint) {
        OverviewActions.bindAppBar(this, trialDataController, measurementEditor, geoJSONPoint);
    }

    @Override
    public void setEditorListener(Consumer consumer) {
        this.editView.setAnswers(consumer);
    }

    @Override
    public void onHeaderSelected(int section) {
        if (this.presenter != null) {
            this.presenter.toggleHeaderMode();
        }
    }

    @Override
    public void onValueSelected(int position) {
        if (this.presenter != null) {
            this.presenter.editRowAndSave(position);
        }
    }

    @Override
    public void showAlertDialog(AlertDialogResData alertModel) {
        // Each button is added only when its text is not null. The click handler checks its
        // callback at click time, so a button with text but no callback only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext()).setTitle(alertModel.getTitle()).setMessage(alertModel.getMessage());
        if (alertModel.getNegativeButtonText() != null) {
            builder.setNegativeButton(alertModel.getNegativeButtonText(), (dialog, which) -> { if (alertModel.getOnNegativeButtonClicked() != null) alertModel.getOnNegativeButtonClicked().invoke(dialog, which); });
        }
        if (alertModel.getPositiveButtonText() != null) {
            builder.setPositiveButton(alertModel.getPositiveButtonText(), (dialog, which) -> { if (alertModel.getOnPositiveButtonClicked() != null) alertModel.getOnPositiveButtonClicked().invoke(dialog, which); });
        }
        builder.show();
    }

    @Override
    public void onItemRemove(int row) {
        if (this.presenter != null) {
            this.presenter.changeDateAt(row);
        }
    }

    @Override
    public SyncCheckView getSyncCheckView() {
        return this.primarySyncCheck;
    }

    @Override
    public void setData(TrialDataController data) {
        GroupedValuesAdapter adapter = (GroupedValuesAdapter) this.recyclerView.getAdapter();
        // The adapter is created on the first call, with this view as its listener, plus the
        // footer and the long-tap hint. Later calls pass new data to that same adapter.
        if (adapter == null) {
            adapter = new GroupedValuesAdapter(this, data, this.footerView, this.getContext().getString(R.string.long_tap_for_options_message));
            this.recyclerView.setAdapter(adapter);
        } else {
            adapter.setValues(data);
        }
        // Rebinding can change what the first visible row is, so the footer state is recomputed.
        updateFilterVisibility();
    }

    @Override
    public void updateAppBar(AppBarView appBarView, TrialDataController data, MeasurementEditor measurementEditor, GeoJSONPoint geoJSONPoint) {
        OverviewActions.bindLocationAccuracy(this, appBarView, data, measurementEditor, geoJSONPoint);
    }

    @Override
    public void showRangeDialog(int row, int column, int count) {
        OverviewActions.showDeleteDialog(this, row, column, count);
    }

    @Override
    public void onViewClick(View view) {
        OverviewActions.onNextClick(this, view);
    }

    @Override
    public void bindSelection(TrialDataController data, MeasurementEditor selection, GeoJSONPoint point) {
        // Set before setData, so the layout pass that the rebind triggers scrolls to the selected
        // value. A null selection clears it to -1.
        this.pendingPosition = selection == null ? -1 : selection.valueIndex;
        this.setData(data);
        boolean hasSelection = selection != null;
        // The edit view and the placeholder are both shown only while a selection exists.
        ViewUtils.setVisible(this.editView, hasSelection);
        ViewUtils.setVisible(this.placeholderView, hasSelection);
        this.editView.setObservation(selection);
        this.updateGuideline(hasSelection);
        // The panel shows when actions are enabled or a value is selected, but it is clickable
        // only when actions are enabled. A selection with actions disabled therefore shows a panel
        // that is not clickable.
        ViewUtils.setVisible(this.actionPanel, data.getActionsEnabled().getValue() || selection != null);
        this.actionPanel.setClickable(data.getActionsEnabled().getValue());
        this.bindAppBar(data, selection, point);
    }

    @Override
    public void showNoteDialog(String name, ChangeReasonOption changeReasonOption) {
        OverviewActions.showNoteDialog(this, name, changeReasonOption);
    }

    @Override
    public int getAdapterPosition(TrialDataController trialDataController, int position) {
        GroupedValuesAdapter adapter = (GroupedValuesAdapter) this.recyclerView.getAdapter();
        // Without an adapter the position is returned unchanged. Otherwise the adapter chooses the
        // next selectable position.
        return adapter == null ? position : adapter.findNextSelectable(position);
    }

    @Override
    public void onItemCopy(int groupIndex, int rowIndex) {
        if (this.presenter != null) {
            this.presenter.deleteRow(groupIndex, rowIndex);
        }
    }

    @Override
    public AccuracyStatusHelper getAccuracyDialog() {
        return this.accuracyHelper;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return OverviewActions.handleToolbarAction(this, item);
    }

    @Override
    public void scrollToEntry(TrialDataController trialDataController, int group, int row, int column) {
        GroupedValuesAdapter adapter = (GroupedValuesAdapter) recyclerView.getAdapter();
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (adapter != null && layoutManager != null) {
            // Centers the row found for the group, row and column. A negative index from
            // findPosition leaves the list where it is.
            scrollTo(layoutManager, adapter.findPosition(group, row, column));
        }
    }

    @Override
    public void setPresenter(ObservationPresenter observationPresenter) {
        this.presenter = observationPresenter;
        // The presenter is also the edit view's callback, so edits inside the panel reach it
        // directly.
        this.editView.setCallback(observationPresenter);
    }

    @Override
    public SyncCheckView getSecondarySyncCheck() {
        return this.secondarySyncCheck;
    }

    @Override
    public ObservationPresenter getPresenter() {
        return this.presenter;
    }

    @Override
    public void updateMenu(TrialDataController trialDataController, MeasurementEditor measurementEditor, GeoJSONPoint geoJSONPoint) {
        OverviewActions.bindSelection(this, trialDataController, measurementEditor, geoJSONPoint);
    }

    @Override
    public void updatePopupMenu(boolean hasPrevious, boolean hasNext) {
        OverviewActions.showOverflowMenu(this, hasPrevious, hasNext);
    }

    @Override
    public void onItemEdit(int groupIndex, int rowIndex, int columnIndex) {
        if (this.presenter != null) {
            this.presenter.duplicateRow(groupIndex, rowIndex, columnIndex);
        }
    }

    @Override
    public AppBarView getAppBar() {
        return this.appBar;
    }

    @Override
    public void setDate(Date date) {
        // Opens the date controller's picker with the given date. That controller reports back
        // through dispatchDate.
        this.dateHelper.showPicker(date);
    }

    @Override
    public void onItemOpen(int groupIndex, int rowIndex) {

    }

    @Override
    public void updateNavigation(AppBarView appBarView, TrialDataController trialDataController, MeasurementEditor measurementEditor, GeoJSONPoint geoJSONPoint) {
        OverviewActions.configureAppBar(this, appBarView, trialDataController, measurementEditor, geoJSONPoint);
    }

    /**
     * Adds 9 dp of bottom space only to the row whose adapter position is the last adapter index;
     * with 5 items, that is index 4. Other rows get no offset.
     */
    private static class SpacingDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                return;
            }
            if (recyclerView.getChildAdapterPosition(view) != adapter.getItemCount() - 1) {
                return;
            }
            // The cast truncates the pixel value toward zero. For example, 22.5 px becomes 22.
            rect.bottom = (int) UnitUtils.dpToPx(9.0F);
        }
    }

}
