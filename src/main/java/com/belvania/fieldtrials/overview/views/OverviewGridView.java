/*
 * Shows the field trial overview as a grid: a fixed plot column, a stack of horizontal header
 * rows, and a values area that scrolls both ways, plus an observation editor panel. The presenter
 * pushes state in through update and updateEdit. The first update builds the header rows and
 * adapters, and later updates only resize and refresh them. A LinkedScroller ties the plots and
 * values together vertically, and ties every header row and the values together horizontally.
 * syncScrolls copies the values layout manager's offsets onto the other recyclers. Adapter events
 * go to the presenter once attach has set it.
 */
package com.belvania.fieldtrials.overview.views;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.gms.maps.MapView;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.mvvm.ui.views.alertdialog.AlertDialogResData;
import com.belvania.fieldtrials.overview.DatePickerManager;
import com.belvania.fieldtrials.overview.OverviewPresenter;
import com.belvania.fieldtrials.overview.adapters.HeaderRowAdapter;
import com.belvania.fieldtrials.overview.adapters.PlotAdapter;
import com.belvania.fieldtrials.overview.adapters.ValueAdapter;
import com.belvania.fieldtrials.overview.data.OverviewData;
import com.belvania.fieldtrials.overview.edit.ObservationEditView;
import com.belvania.fieldtrials.overview.edit.data.ObservationEdit;
import com.belvania.fieldtrials.synccheck.SyncCheckView;
import com.belvania.fieldtrials.utils.UnitUtils;
import com.belvania.fieldtrials.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class OverviewGridView extends FrameLayout
    implements ValueAdapter.Listener, HeaderRowAdapter.Listener, PlotAdapter.Listener,
    Toolbar.OnMenuItemClickListener, OverviewView {

  /**
   * One horizontal RecyclerView per header row, in row order, so the list index equals the header
   * depth used by scrollToColumn and updateHeaderColumns; only initialize fills it.
   */
  private final List<RecyclerView> recyclers = new ArrayList<>();
  public AppBarView appBar;
  TextView previewWarning;

  LinearLayout plotColTitle;
  View headerSeparator;
  View plotSeparator;
  View headerSeparatorSolid;
  View plotSeparatorSolid;

  TextView siteName;
  LinearLayout headerTitles;
  LinearLayout headers;
  RecyclerView plots;
  RecyclerView values;

  ObservationEditView observationEdit;
  View overlayView;
  ProgressBar loading;
  private final SyncCheckView syncOldUpload;
  private final SyncCheckView syncNewTrials;
  private final View observationEditShadow;

  private final RecyclerView.SmoothScroller hSmoothScroller;
  private OverviewPresenter presenter = null;
  private final DatePickerManager datePickerManager;

  /**
   * False until the first update; it chooses between building the views in initialize and
   * refreshing the existing ones.
   */
  private boolean initialized = false;
  /**
   * Index of the cell being edited, or -1 when no edit is open; the values layout listener scrolls
   * back to it after each layout pass.
   */
  private int activeCellIdx = -1;
  private final LinkedScroller scroller = new LinkedScroller();
  /**
   * Top pixel offset of the plot row tapped in onPlotClick; the next update passes it once as the
   * extra top offset for the values layout, then resets it to 0.
   */
  private int offsetToScrollTo = 0;
  private final LocationAccuracyWarning locationAccuracyWarning;

  public OverviewGridView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);

    View view = LayoutInflater.from(context).inflate(R.layout.view_overview_grid, this, true);
    appBar = view.findViewById(R.id.app_bar);
    previewWarning = view.findViewById(R.id.preview_warning);
    plotColTitle = view.findViewById(R.id.plot_col_title);
    headerSeparator = view.findViewById(R.id.header_separator);
    plotSeparator = view.findViewById(R.id.plot_separator);
    headerSeparatorSolid = view.findViewById(R.id.header_separator_solid);
    plotSeparatorSolid = view.findViewById(R.id.plot_separator_solid);
    siteName = view.findViewById(R.id.site_name);
    headerTitles = view.findViewById(R.id.header_titles);
    headers = view.findViewById(R.id.headers);
    plots = view.findViewById(R.id.plots);
    values = view.findViewById(R.id.values);
    observationEdit = view.findViewById(R.id.observation_edit);
    overlayView = view.findViewById(R.id.overlay);
    loading = view.findViewById(R.id.grid_loading);

    // The lambda reads the presenter field when it runs, not at construction, so it reaches the
    // presenter set later by attach.
    appBar.attach(() -> presenter.cancelEdit());

    syncOldUpload = findViewById(R.id.sync_old_upload);
    syncNewTrials = findViewById(R.id.sync_new_trials);

    observationEditShadow = findViewById(R.id.observation_edit_shadow);

    // Keeps the preview warning drawn above the later siblings in this FrameLayout.
    previewWarning.bringToFront();
    ((TextView) plotColTitle.getChildAt(0)).setText(R.string.plot);
    plotColTitle.getChildAt(1).setBackground(ContextCompat.getDrawable(context, R.drawable.ic_keyboard_arrow_down_black_16dp));

    plots.setLayoutManager(new LinearLayoutManager(context));
    // The vertical spacing reuses ValuesLayoutManager.MARGIN, the same constant initialize uses to
    // space the header row columns.
    plots.addItemDecoration(new SpacingDecoration(0, ValuesLayoutManager.MARGIN));

    // Linked in both directions so that scrolling either the plots or the values moves the other;
    // header rows are linked with true as the third argument instead.
    scroller.link(plots, values, false);
    scroller.link(values, plots, false);

    // Each scroll of the values refreshes both separators; each separator is shown only while the
    // content is scrolled away from its start.
    values.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        updateScrollStateX();
        updateScrollStateY();
      }
    });
    // After any relayout of the values, the header separator is rechecked, and an open edit's cell
    // is scrolled back so it stays in view when the grid changes size.
    values.addOnLayoutChangeListener(((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      updateScrollStateY();
      int cellIdx = activeCellIdx;
      if (cellIdx > -1) scrollToCell(cellIdx);
    }));

    SimpleItemAnimator itemAnimator = (SimpleItemAnimator) values.getItemAnimator();
    // Turning off change animations makes cells updated by the adapter redraw in place instead of
    // crossfading.
    if (itemAnimator != null) itemAnimator.setSupportsChangeAnimations(false);

    // SNAP_TO_START makes scrollToColumn land the target column at the left edge instead of
    // scrolling by the smallest distance.
    hSmoothScroller = new LinearSmoothScroller(context) {
      @Override
      protected int getHorizontalSnapPreference() {
        return SNAP_TO_START;
      }
    };

    // The picked date comes back through onDateSelected, which passes it to the presenter.
    datePickerManager = new DatePickerManager(this, this::onDateSelected);
    locationAccuracyWarning = new LocationAccuracyWarning(getContext());
  }

  @Override
  public AppBarView appBar() {
    return appBar;
  }

  @Override
  public SyncCheckView syncOldUploadView() {
    return syncOldUpload;
  }

  @Override
  public SyncCheckView syncNewTrialsView() {
    return syncNewTrials;
  }

  @Override
  public LocationAccuracyWarning locationAccuracyWarning() {
    return locationAccuracyWarning;
  }

  @Override
  public void withWidgetAppBar(Consumer<AppBarView> cb) {
    // The editor may have no widget app bar; in that case the callback is not run.
    AppBarView appBarView = observationEdit.getWidgetAppBar();
    if (appBarView != null) cb.accept(appBarView);
  }

  @Override
  public OverviewPresenter presenter() {
    return presenter;
  }

  @Override
  public void attach(OverviewPresenter presenter) {
    // Until this is called, presenter is null and the event handlers below drop every event.
    this.presenter = presenter;
    observationEdit.attach(presenter);
  }

  @Override
  public void update(OverviewData data, int headerMode, Set<Integer> expandedColumnIndices, ObservationEdit currentEdit, GeoJSONPoint nextLocation) {
    // The error dialog does not stop the update; the rest of the data is still rendered.
    if (data.getErrorMessage() != null) {
      showErrorDialog(getContext().getString(R.string.error), data.getErrorMessage());
    }
    ViewUtils.setVisible(previewWarning, data.isPreview());

    // Column widths depend on the expanded columns and on the values view's current width, which
    // is 0 before the first layout pass.
    WidthEstimator widths = new WidthEstimator(getContext(), data, expandedColumnIndices, values.getWidth());

    // The plot column width depends on headerMode, and the plot list, its title and the header
    // titles all take this one width so they line up.
    int plotColWidth = (int) widths.plotWidthEstimator.width(headerMode);
    setLayoutWidth(plots, plotColWidth);
    setLayoutWidth(plotColTitle, plotColWidth);
    setLayoutWidth(headerTitles, plotColWidth);

    // On this path the pending offset from onPlotClick is applied and then cleared, so it is used
    // only once.
    if (initialized) {
      updateValuesLayout(data, widths, headerMode, offsetToScrollTo);
      offsetToScrollTo = 0;

      // Adapters are created only in initialize; here the existing ones get the new data.
      ValueAdapter values = (ValueAdapter) this.values.getAdapter();
      if (values != null) values.update(data);

      PlotAdapter plots = (PlotAdapter) this.plots.getAdapter();
      if (plots != null) plots.update(getContext(), data, headerMode, widths);
    } else {
      // Header rows are built once, from this first data's headerHeight; later updates reuse the
      // same rows.
      initialize(data, widths, headerMode);
      initialized = true;
    }

    updateHeader(data, headerMode, widths);
    updateEdit(data, currentEdit, nextLocation);

    // Runs last, after layout params have changed, to realign the header rows and plots with the
    // values' current offsets.
    syncScrolls();
  }

  private void setLayoutWidth(View view, int width) {
    ViewGroup.LayoutParams lp = view.getLayoutParams();
    // Layout params are reassigned only when the width differs, so an unchanged width asks for no
    // new layout.
    if (lp.width != width) {
      lp.width = width;
      view.setLayoutParams(lp);
    }
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    super.onRestoreInstanceState(state);
    // Realigns the linked recyclers to the values layout manager's offsets after the framework has
    // restored state.
    syncScrolls();
  }

  private void syncScrolls() {
    // Each header row is reset to position 0 and then moved by the values' pixel offset, without
    // passing through the links. For example, leftOffset 240 puts every header row 240 px in.
    // Plots are moved by topOffset in the same way. Nothing moves when the values have no layout
    // manager.
    ValuesLayoutManager layoutManager = (ValuesLayoutManager) values.getLayoutManager();
    if (layoutManager != null) {
      int leftOffset = layoutManager.getLeftOffset();
      for (RecyclerView recycler : recyclers) {
        recycler.scrollToPosition(0);
        scroller.scrollByNoSync(recycler, leftOffset, 0);
      }

      int topOffset = layoutManager.getTopOffset();
      plots.scrollToPosition(0);
      scroller.scrollByNoSync(plots, 0, topOffset);
    }
  }

  @Override
  public void updateEdit(OverviewData data, ObservationEdit currentEdit, GeoJSONPoint nextLocation) {
    // An edit's idx becomes the active cell, which the values layout listener scrolls back to.
    activeCellIdx = currentEdit == null ? -1 : currentEdit.idx;
    boolean visible = currentEdit != null;
    ViewUtils.setVisible(observationEdit, visible);
    ViewUtils.setVisible(observationEditShadow, visible);
    observationEdit.update(currentEdit);
    updateLayoutGuidelines(visible);

    // While loading, the overlay is shown and clickable, so it takes taps meant for the grid below
    // it.
    ViewUtils.setVisible(overlayView, data.isLoading());
    overlayView.setClickable(data.isLoading());
    updateAppBar(data, currentEdit, nextLocation);
  }

  @Override
  public void updateValues(OverviewData data) {
    ValueAdapter adapter = (ValueAdapter) values.getAdapter();

    if (adapter != null) {
      adapter.update(data);
    }
  }

  public void updateHeader(OverviewData data, int headerMode, WidthEstimator widths) {
    // data might be null
    if (data != null) {
      // Label heights depend on the column widths and the header mode, so they are recomputed on
      // every header update.
      HeightEstimator heightEstimator = new HeightEstimator(getContext(), data, widths, headerMode);
      updateHeaderTitles(data, heightEstimator);
      updateHeaderColumns(data, widths, heightEstimator);
    }
  }

  private void updateHeaderTitles(OverviewData data, HeightEstimator heights) {
    // Each title row gets its label height and a 1 dp top margin; rows the data marks as not
    // visible are hidden, but they stay in place so indices keep matching the data.
    for (int i = 0; i < headerTitles.getChildCount(); ++i) {
      View view = headerTitles.getChildAt(i);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          heights.labelHeight(i));
      lp.setMargins(0, (int) UnitUtils.dpToPx(1), 0, 0);
      view.setLayoutParams(lp);
      ViewUtils.setVisible(view, data.isHeaderRowVisible(i));
    }

    for (int i = 0; i < headerTitles.getChildCount(); ++i) {
      // Each title child is a ViewGroup from overview_header_title, and its first child is the
      // TextView.
      TextView title = (TextView) ((ViewGroup) headerTitles.getChildAt(i)).getChildAt(0);
      title.setSingleLine(heights.singleLine());
      title.setText(data.headerRowName(i));
    }
  }

  private void updateHeaderColumns(OverviewData data, WidthEstimator widths, HeightEstimator heights) {
    // i counts the depth alongside the recyclers list. A hidden row collapses to height 0 with no
    // margin instead of being removed, so its index still lines up with headerTitles and the data.
    int i = 0;
    for (RecyclerView header : recyclers) {
      int height = 0;
      int marginTop = 0;

      if (data.isHeaderRowVisible(i)) {
        height = heights.labelHeight(i);
        marginTop = (int) UnitUtils.dpToPx(1);
      }

      LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) header.getLayoutParams();
      // Layout params are set only when the height or margin changed, which avoids extra relayouts
      // on every update.
      if (lp.height != height || lp.topMargin != marginTop) {
        lp.height = height;
        lp.setMargins(0, marginTop, 0, 0);
        header.setLayoutParams(lp);
      }

      HeaderRowAdapter adapter = (HeaderRowAdapter) header.getAdapter();
      if (adapter != null) adapter.update(data, i, widths, heights);
      i++;
    }
  }

  private void initialize(OverviewData data, WidthEstimator widths, int headerMode) {
    siteName.setText(getContext().getString(R.string.site_name_is, data.siteName()));
    plotSeparatorSolid.setVisibility(VISIBLE);
    headerSeparatorSolid.setVisibility(VISIBLE);
    plotColTitle.setVisibility(VISIBLE);
    headerTitles.setVisibility(VISIBLE);

    // Clearing the title views, the header rows and the recyclers makes initialize rebuild
    // everything from scratch.
    headerTitles.removeAllViews();
    LayoutInflater inflater = LayoutInflater.from(getContext());
    for (int irow = 0; irow < data.headerHeight(); irow += 1) {
      inflater.inflate(R.layout.overview_header_title, headerTitles);
    }

    headers.setVisibility(VISIBLE);
    headers.removeAllViews();
    recyclers.clear();
    for (int irow = 0; irow < data.headerHeight(); irow += 1) {
      RecyclerView row = new RecyclerView(getContext());
      // Each row gets its own positive id, 1 for the first row, so the framework can save and
      // restore each row's state separately.
      row.setId(irow + 1);
      row.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
      row.setAdapter(new HeaderRowAdapter(this));
      row.addItemDecoration(
          new SpacingDecoration(
              ValuesLayoutManager.MARGIN, 0
          )
      );
      row.setLayoutParams(
          new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.WRAP_CONTENT
          )
      );
      // Each new row is linked both ways with the values and with every earlier row, so a
      // horizontal scroll anywhere moves all of them. With 3 rows this makes 6 row–values links
      // and 6 row–row links.
      scroller.link(row, values, true);
      scroller.link(values, row, true);
      for (RecyclerView otherRow : recyclers) {
        scroller.link(row, otherRow, true);
        scroller.link(otherRow, row, true);
      }
      headers.addView(row);
      recyclers.add(row);
    }

    // The layout manager is set and sized before the adapters are attached, and it starts with no
    // extra top offset.
    ValuesLayoutManager valueRowLayout = new ValuesLayoutManager();
    values.setLayoutManager(valueRowLayout);
    updateValuesLayout(data, widths, headerMode, 0);

    plots.setAdapter(new PlotAdapter(getContext(), this, data, headerMode, widths));
    values.setAdapter(new ValueAdapter(data, this));
  }

  private void updateValuesLayout(OverviewData data, WidthEstimator widths, int headerMode, int applyExtraTopOffset) {
    ValuesLayoutManager lm = (ValuesLayoutManager) values.getLayoutManager();
    if (lm != null) {
      // Passes the column count, plot count, per-column widths, the plot row height from
      // PlotAdapter.height, and the one-time extra top offset.
      lm.update(
          data.nCols(),
          data.countPlots(),
          widths.valueWidths(),
          PlotAdapter.height(getContext(), headerMode, widths),
          applyExtraTopOffset
      );
    }
  }

  private void updateScrollStateX() {
    ValuesLayoutManager layoutManager = (ValuesLayoutManager) values.getLayoutManager();
    if (layoutManager != null) {
      // The plot separator shows only when the values are scrolled right of the first column.
      if (layoutManager.getLeftOffset() > 0) {
        plotSeparator.setVisibility(VISIBLE);
      } else {
        plotSeparator.setVisibility(INVISIBLE);
      }
    }
  }

  private void updateScrollStateY() {
    ValuesLayoutManager layoutManager = (ValuesLayoutManager) values.getLayoutManager();
    if (layoutManager != null) {
      // The header separator shows only when the values are scrolled down from the first row.
      if (layoutManager.getTopOffset() > 0) {
        headerSeparator.setVisibility(VISIBLE);
      } else {
        headerSeparator.setVisibility(INVISIBLE);
      }
    }
  }

  @Override
  public void scrollToRow(OverviewData data, int rowIdx) {
    plots.smoothScrollToPosition(rowIdx);
  }

  public void scrollToCell(int cellIdx) {
    ValuesLayoutManager layoutManager = (ValuesLayoutManager) values.getLayoutManager();
    if (layoutManager != null) layoutManager.scrollToCell(values, cellIdx);
  }

  @Override
  public void scrollToColumn(OverviewData data, int rowIdx, int depth, int colIdx) {
    // Columns at or past countHeaders(depth) use the default smooth scroll. Other columns use the
    // shared snap-to-start scroller, whose target is reset on each call, so the column lands at
    // the left edge.
    if (colIdx >= data.countHeaders(depth)) {
      recyclers.get(depth).smoothScrollToPosition(colIdx);
    } else {
      hSmoothScroller.setTargetPosition(colIdx);
      RecyclerView.LayoutManager lm = recyclers.get(depth).getLayoutManager();
      if (lm != null) {
        lm.startSmoothScroll(hSmoothScroller);
      }
    }
  }

  @Override
  public int nextEmptyValueIdx(OverviewData data, int idx) {
    return data.nextEmptyIdx(idx);
  }

  @Override
  public void focusEdit(GeoJSONPoint location) {
    observationEdit.focus(location);
  }

  @Override
  public void showSelectDate(Date date) {
    datePickerManager.show(date);
  }

  private void onDateSelected(Date pickedDate) {
    //noinspection ConstantConditions
    if (presenter != null) presenter.confirmChangeDate(pickedDate);
  }

  // Event Listeners

  @Override
  public void onValueClick(int i) {
    if (presenter != null) presenter.onEditValue(i);
  }

  @Override
  public void onHeaderClick(int rowIdx, int idx) {
    if (presenter != null) presenter.onHeaderClick(rowIdx, idx);
  }

  @Override
  public void onHeaderOpenMenu() {
    //noinspection ConstantConditions
    if (presenter != null) presenter.confirmEdit(null);
  }

  @Override
  public void onHeaderDuplicate(int parentColIdx, int rowIdx, int colIdx) {
    if (presenter != null) presenter.duplicate(parentColIdx, rowIdx, colIdx);
  }

  @Override
  public void onHeaderDelete(int rowIdx, int fromVisitIdx) {
    if (presenter != null) presenter.delete(rowIdx, fromVisitIdx);
  }

  @Override
  public void onHeaderChangeDate(int visitHeaderIdx) {
    if (presenter != null) presenter.changeDate(visitHeaderIdx);
  }

  @Override
  public void onPlotClick(int i) {
    if (presenter != null) {
      // The row's top is recorded before toggling the header mode, which changes row heights. The
      // plots are then scrolled so the tapped row keeps that top; for example, row 7 at 120 px
      // stays at 120 px. The stored offset lets the next update move the values the same way.
      int offset = offsetToScrollTo = getPositionOffset(plots, i);
      presenter.toggleHeaderMode();

      LinearLayoutManager manager = (LinearLayoutManager) plots.getLayoutManager();
      if (manager == null) return;

      manager.scrollToPositionWithOffset(i, offset);
    }
  }

  @Override
  public void onAddPlot(int position) {
    if (presenter != null) presenter.onAddPlot(position);
  }

  @Override
  public void showAlertDialog(AlertDialogResData alertDialogData) {
    // A button is added only when its text is non-null, and tapping it runs its callback only if
    // one is set.
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
        .setTitle(alertDialogData.getTitle())
        .setMessage(alertDialogData.getMessage());
    if (alertDialogData.getNegativeButtonText() != null) {
      builder.setNegativeButton(alertDialogData.getNegativeButtonText(), ((dialog, which) -> {
        if (alertDialogData.getOnNegativeButtonClicked() != null) alertDialogData.getOnNegativeButtonClicked().invoke(dialog, which);
      }));
    }
    if (alertDialogData.getPositiveButtonText() != null) {
      builder.setPositiveButton(alertDialogData.getPositiveButtonText(), ((dialog, which) -> {
        if (alertDialogData.getOnPositiveButtonClicked() != null) alertDialogData.getOnPositiveButtonClicked().invoke(dialog, which);
      }));
    }
    builder.show();
  }

  @Override
  public void showLoading(boolean isLoading) {
    loading.setVisibility(isLoading ? VISIBLE : GONE);
  }

  @Override
  public void dispatchToMapViews(Consumer<MapView> cb) {
    observationEdit.dispatchToMapViews(cb);
  }

  // recycler helper

  private int getPositionOffset(RecyclerView rv, int pos) {
    // Returns the top pixel of the item at pos within the recycler. It returns 0 when there is no
    // layout manager or that item is not laid out, for example because it is off screen.
    LinearLayoutManager manager = (LinearLayoutManager) rv.getLayoutManager();

    if (manager == null) return 0;

    View view = manager.findViewByPosition(pos);

    if (view == null) return 0;

    return view.getTop();
  }

  private void updateLayoutGuidelines(boolean isVisible) {
    Guideline guideline = findViewById(R.id.observation_edit_guide);
    if (guideline != null) {
      // The editor takes the space past the 55% guide while visible; at 1.0 the grid gets the full
      // width or height.
      guideline.setGuidelinePercent(isVisible ? 0.55F : 1.0F);
    }
  }
}
