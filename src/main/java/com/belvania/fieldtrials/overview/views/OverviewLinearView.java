/*
 * Shows overview data as one vertical RecyclerView list filled by LinearAdapter, with an
 * observation edit panel next to it, and passes user clicks on to the OverviewPresenter once
 * attach has stored one. update and updateEdit push new data in: they set the active cell index,
 * create or refresh the adapter, toggle the edit panel and overlay, and refresh the app bar. A
 * layout listener scrolls back to the active cell after layout changes. A scroll listener keeps a
 * sticky plot header in step with the first fully visible row. Dialogs, the date picker and the
 * loading spinner appear when the presenter asks for them.
 */
package com.belvania.fieldtrials.overview.views;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.MapView;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.mvvm.ui.views.alertdialog.AlertDialogResData;
import com.belvania.fieldtrials.overview.DatePickerManager;
import com.belvania.fieldtrials.overview.OverviewPresenter;
import com.belvania.fieldtrials.overview.adapters.LinearAdapter;
import com.belvania.fieldtrials.overview.data.OverviewData;
import com.belvania.fieldtrials.overview.edit.ObservationEditView;
import com.belvania.fieldtrials.overview.edit.data.ObservationEdit;
import com.belvania.fieldtrials.synccheck.SyncCheckView;
import com.belvania.fieldtrials.utils.UnitUtils;
import com.belvania.fieldtrials.utils.ViewUtils;

import java.util.Date;
import java.util.Set;

/**
 * Serves both as the OverviewView the presenter drives and as the LinearAdapter.Listener, so the
 * adapter's row clicks come back into this class.
 */
public class OverviewLinearView
        extends FrameLayout
        implements OverviewView, LinearAdapter.Listener {

    // Data
    private OverviewPresenter presenter = null;

    // State
    private int lastAutoScrolledToCellIdx = -1;
    /**
     * -1 means no cell is being edited; updateEdit sets it from edit.idx, and the layout listener
     * reads it to decide whether to auto-scroll.
     */
    private int activeCellIdx = -1;

    // Views
    private final TextView previewWarning;
    private final RecyclerView list;
    private final AppBarView appBar;
    private final ObservationEditView observationEdit;
    private final View observationEditShadow;
    private final TextView siteName;
    private final View overlay;
    /**
     * Handed to the adapter when it is created; updateSticky shows it only while the first fully
     * visible row is neither a plot nor a plot footer.
     */
    private final View stickyPlotHeader;
    private final SyncCheckView syncOldUpload;
    private final SyncCheckView syncNewTrials;
    private final ProgressBar loading;
    private final DatePickerManager datePickerManager;
    private final LocationAccuracyWarning locationAccuracyWarning;

    public OverviewLinearView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // With attachToRoot true, the layout's views become children of this FrameLayout, which is
        // why the findViewById calls below can find them.
        LayoutInflater.from(context).inflate(
                R.layout.view_overview_linear,
                this,
                true
        );

        this.previewWarning = findViewById(R.id.preview_warning);
        this.list = findViewById(R.id.list);
        this.appBar = findViewById(R.id.app_bar);
        // The lambda reads the presenter field when the back action fires, not now, so it uses
        // whatever attach stored later.
        this.appBar.attach(() -> presenter.cancelEdit());
        this.observationEdit = findViewById(R.id.observation_edit);
        this.observationEditShadow = findViewById(R.id.observation_edit_shadow);
        this.siteName = findViewById(R.id.site_name);
        this.overlay = findViewById(R.id.overlay);
        this.stickyPlotHeader = findViewById(R.id.sticky_plot_header);
        this.syncOldUpload = findViewById(R.id.sync_old_upload);
        this.syncNewTrials = findViewById(R.id.sync_new_trials);
        this.loading = findViewById(R.id.linear_loading);

        // Setup Views
        this.previewWarning.bringToFront();
        this.list.setLayoutManager(new LinearLayoutManager(context));
        // Adds 9dp of bottom space under the last row only.
        this.list.addItemDecoration(new SpaceLastItemDecoration());
        // The work is posted so that it runs after the current layout pass, once the new list
        // bounds are in place.
        this.list.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                this.list.post(() -> {
                    // Scrolls only while an edit is active, and only if that cell has not been
                    // auto-scrolled to yet or the list's top or bottom moved. For example, with
                    // cell 5 active and already scrolled to, a bottom change from 1800 to 990
                    // still triggers a scroll.
                    if (
                            this.activeCellIdx > -1 &&
                                    (this.lastAutoScrolledToCellIdx != this.activeCellIdx || top != oldTop || bottom != oldBottom)
                    ) {
                        // The index is recorded before scrolling so that later layouts with
                        // unchanged bounds do not pull the list back while the user scrolls away.
                        this.lastAutoScrolledToCellIdx = this.activeCellIdx;
                        scrollToValue(this.activeCellIdx);
                    }
                })
        );
        this.list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Runs on every scroll step so the sticky header always reflects the current first
                // visible row.
                updateSticky();
            }
        });
        // A date picked in the manager reaches onDateSelected, which forwards it only if a
        // presenter is attached.
        this.datePickerManager = new DatePickerManager(this, this::onDateSelected);
        this.locationAccuracyWarning = new LocationAccuracyWarning(getContext());
    }

    @Override
    public AppBarView appBar() {
        return this.appBar;
    }

    @Override
    public SyncCheckView syncOldUploadView() {
        return this.syncOldUpload;
    }

    @Override
    public SyncCheckView syncNewTrialsView() {
        return this.syncNewTrials;
    }

    @Override
    public LocationAccuracyWarning locationAccuracyWarning() {
        return this.locationAccuracyWarning;
    }

    @Override
    public void withWidgetAppBar(Consumer<AppBarView> cb) {
        // The edit panel may have no widget app bar; in that case the callback is skipped
        // silently.
        AppBarView widgetAppBar = this.observationEdit.getWidgetAppBar();
        if (widgetAppBar != null) cb.accept(widgetAppBar);
    }

    @Override
    public OverviewPresenter presenter() {
        return this.presenter;
    }

    @Override
    public void attach(OverviewPresenter presenter) {
        this.presenter = presenter;
        // Until this runs, the click handlers below drop events, because presenter is still null.
        this.observationEdit.attach(presenter);
    }

    @Override
    public void update(
            @NonNull OverviewData data,
            int headerMode,
            Set<Integer> expandedColumnIndices,
            ObservationEdit edit,
            GeoJSONPoint location
    ) {
        // An error dialog opens on every update that carries a message; nothing here prevents the
        // same message from showing twice.
        String errorMessage = data.getErrorMessage();
        if (errorMessage != null) {
            showErrorDialog(getContext().getString(R.string.error), errorMessage);
        }

        ViewUtils.setVisible(this.previewWarning, data.isPreview());
        this.siteName.setText(getContext().getString(R.string.site_name_is, data.siteName()));
        updateEdit(data, edit, location);
    }

    @Override
    public void updateEdit(OverviewData data, ObservationEdit edit, GeoJSONPoint location) {
        // A null edit maps to -1, the "no active cell" value the layout listener checks for.
        this.activeCellIdx = edit == null ? -1 : edit.idx;
        updateValues(data);
        ViewUtils.setVisible(this.observationEdit, edit != null);
        ViewUtils.setVisible(this.observationEditShadow, edit != null);
        this.observationEdit.update(edit);
        updateLayoutGuidelines(edit != null);
        // The overlay shows while loading or editing. It is clickable only while loading, so it
        // swallows touches then, but during editing alone it lets touches through.
        ViewUtils.setVisible(this.overlay, data.isLoading() || edit != null);
        this.overlay.setClickable(data.isLoading());
        updateAppBar(data, edit, location);
    }

    @Override
    public void updateValues(@NonNull OverviewData data) {
        // The adapter is built on the first data and updated in place afterwards; the casts here
        // and below rely on only a LinearAdapter ever being set.
        RecyclerView.Adapter adapter = this.list.getAdapter();
        if (adapter == null) {
            this.list.setAdapter(new LinearAdapter(this, data, this.stickyPlotHeader));
        } else {
            ((LinearAdapter) adapter).update(data);
        }
        // New data can change which row comes first, so the sticky header is recomputed.
        updateSticky();
    }

    private void updateSticky() {
        LinearAdapter adapter = (LinearAdapter) this.list.getAdapter();
        LinearLayoutManager layoutManager = (LinearLayoutManager) this.list.getLayoutManager();
        if (adapter == null || layoutManager == null) {
            return;
        }
        // This returns -1 when no row is fully visible, hence the > -1 check. The item-count bound
        // rejects a position that is out of range for the adapter. For example, if row 12 is a
        // value row, the header is shown and bound for row 12; if row 12 is a plot row, the header
        // is hidden.
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (
                firstVisibleItem > -1 &&
                        firstVisibleItem < adapter.getItemCount() &&
                        !adapter.isPlotFooter(firstVisibleItem) &&
                        !adapter.isPlot(firstVisibleItem)
        ) {
            this.stickyPlotHeader.setVisibility(VISIBLE);
            adapter.updateSticky(firstVisibleItem);
        } else {
            this.stickyPlotHeader.setVisibility(GONE);
        }
    }

    @Override
    public void dispatchToMapViews(Consumer<MapView> cb) {
        this.observationEdit.dispatchToMapViews(cb);
    }

    @Override
    public void scrollToColumn(
            OverviewData data,
            int anchorRowIdx,
            int headerRowIdx,
            int headerIdx
    ) {
        LinearAdapter adapter = (LinearAdapter) this.list.getAdapter();
        LinearLayoutManager lm = (LinearLayoutManager) this.list.getLayoutManager();
        if (adapter != null && lm != null) {
            // scrollToMiddle ignores a negative target, so an unresolvable column causes no
            // scroll.
            scrollToMiddle(lm, adapter.targetColumn(anchorRowIdx, headerRowIdx, headerIdx));
        }
    }

    @Override
    public int nextEmptyValueIdx(OverviewData data, int currentIdx) {
        LinearAdapter adapter = (LinearAdapter) this.list.getAdapter();
        // Without an adapter, the current index comes back unchanged.
        return adapter == null ? currentIdx : adapter.nextEmptyValueIdx(currentIdx);
    }

    private void scrollToValue(int idx) {
        LinearAdapter adapter = (LinearAdapter) this.list.getAdapter();
        LinearLayoutManager lm = (LinearLayoutManager) this.list.getLayoutManager();
        if (adapter != null && lm != null) {
            int itemIdx = adapter.targetValue(idx);
            // Scrolls only when the target lies outside the fully visible range. With rows 10 to
            // 18 fully visible, target 14 stays put while target 25 is centred. A -1 target is
            // skipped.
            if (itemIdx > -1 && (itemIdx < lm.findFirstCompletelyVisibleItemPosition() || itemIdx > lm.findLastCompletelyVisibleItemPosition())) {
                scrollToMiddle(lm, itemIdx);
            }
        }
    }

    private void scrollToMiddle(@NonNull LinearLayoutManager lm, int idx) {
        if (idx >= 0) {
            // An offset of half the list height places the item's top edge at the vertical middle;
            // with a 1600px list, it lands 800px down.
            lm.scrollToPositionWithOffset(idx, this.list.getHeight() / 2);
        }
    }

    @Override
    public void showSelectDate(Date initialDate) {
        this.datePickerManager.show(initialDate);
    }

    private void onDateSelected(Date date) {
        OverviewPresenter presenter = this.presenter;
        if (presenter != null) presenter.confirmChangeDate(date);
    }

    @Override
    public void focusEdit(GeoJSONPoint location) {
        this.observationEdit.focus(location);
    }

    // Clicks
    @Override
    public void onPlotClick(int plotIdx) {
        OverviewPresenter presenter = this.presenter;
        if (presenter != null) presenter.onAddPlot(plotIdx);
    }

    @Override
    public void onValueClick(int valueIdx) {
        OverviewPresenter presenter = this.presenter;
        if (presenter != null) presenter.onEditValue(valueIdx);
    }

    /**
     * Header clicks do nothing in this view.
     */
    @Override
    public void onHeaderClick(int rowIdx, int idx) { }

    @Override
    public void onHeaderOpenMenu() {
        OverviewPresenter presenter = this.presenter;
        if (presenter != null) {
            presenter.confirmEdit(null);
        }
    }

    @Override
    public void onHeaderDuplicate(int anchorRowIdx, int rowIdx, int visitHeaderIdx) {
        OverviewPresenter presenter = this.presenter;
        if (presenter != null) presenter.duplicate(anchorRowIdx, rowIdx, visitHeaderIdx);
    }

    @Override
    public void onHeaderDelete(int trialHeaderIdx, int visitHeaderIdx) {
        OverviewPresenter presenter = this.presenter;
        if (presenter != null) presenter.delete(trialHeaderIdx, visitHeaderIdx);
    }

    @Override
    public void scrollToRow(OverviewData data, int idx) {
        LinearLayoutManager lm = (LinearLayoutManager) this.list.getLayoutManager();
        LinearAdapter adapter = (LinearAdapter) this.list.getAdapter();
        if (lm != null && adapter != null) {
            // Offset 0 pins the plot header to the top of the list, unlike column and value
            // scrolls, which centre their target.
            lm.scrollToPositionWithOffset(adapter.targetPlotHeader(idx), 0);
        }
    }

    @Override
    public void onHeaderChangeDate(int visitHeaderIdx) {
        OverviewPresenter presenter = this.presenter;
        if (presenter != null) presenter.changeDate(visitHeaderIdx);
    }

    @Override
    public void showAlertDialog(@NonNull AlertDialogResData alertDialogData) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext())
                .setTitle(alertDialogData.getTitle())
                .setMessage(alertDialogData.getMessage());
        // Each button is added only when its text is set. Its callback runs only if one is given,
        // otherwise the button just closes the dialog.
        if (alertDialogData.getNegativeButtonText() != null) {
            dialog.setNegativeButton(
                    alertDialogData.getNegativeButtonText(),
                    (dialogInterface, which) -> { if (alertDialogData.getOnNegativeButtonClicked() != null) alertDialogData.getOnNegativeButtonClicked().invoke(dialogInterface, which); }
            );
        }
        if (alertDialogData.getPositiveButtonText() != null) {
            dialog.setPositiveButton(
                    alertDialogData.getPositiveButtonText(),
                    (dialogInterface, which) -> { if (alertDialogData.getOnPositiveButtonClicked() != null) alertDialogData.getOnPositiveButtonClicked().invoke(dialogInterface, which); }
            );
        }
        dialog.show();
    }

    @Override
    public void showLoading(boolean visible) {
        // GONE also removes the spinner from layout, not just from sight.
        this.loading.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private static class SpaceLastItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            final RecyclerView.Adapter adapter = parent.getAdapter();
            if (adapter == null) {
                return;
            }

            // Matches only the final adapter position; with 10 items, only position 9 gets the
            // extra bottom space.
            if (parent.getChildAdapterPosition(view) == adapter.getItemCount() - 1) {
                // The pixel value of 9dp is truncated to an int by the cast.
                outRect.bottom = (int) UnitUtils.dpToPx(9);
            }
        }
    }

    private void updateLayoutGuidelines(boolean isEditVisible) {
        Guideline guide = findViewById(R.id.observation_edit_guide);
        if (guide != null) {
            // At 0.55 the guideline splits the screen for the edit panel; at 1 it sits at the far
            // edge, giving the list the full extent. A layout without the guideline is tolerated.
            guide.setGuidelinePercent(isEditVisible ? 0.55f : 1f);
        }
    }

}
