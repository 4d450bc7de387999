/*
 * Shows the overview's plots, header labels and observation values as one flat RecyclerView list.
 * resetDescrs turns each normalized row group into a ColGroup, which holds a per-plot template of
 * item descriptors: a plot item, then the headers and observations for the group's columns, then a
 * footer. That template repeats once for each of the group's rows, and colGroupItems maps every
 * adapter position back to its group. Binding, view types and the target lookups all derive the
 * descriptor, plot index and value index from a position by arithmetic on the group's start and
 * template size. update must run whenever the data changes, so these tables match the data before
 * items are bound.
 */
package com.belvania.fieldtrials.overview.adapters;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Joiner;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.overview.data.IndexNormalizer;
import com.belvania.fieldtrials.overview.data.OverviewData;
import com.belvania.fieldtrials.utils.UnitUtils;
import com.belvania.fieldtrials.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LinearAdapter extends RecyclerView.Adapter<LinearAdapter.Holder> {

  /**
   * View types, also stored in ItemTypeDescr.type; onCreateViewHolder inflates the value layout
   * for any type other than the first three.
   */
  private static final int TYPE_PLOT = 0;
  private static final int TYPE_PLOT_FOOTER = 1;
  private static final int TYPE_HEADER = 2;
  private static final int TYPE_OBSERVATION = 3;

  /**
   * Base holder whose update rebinds from the data and an adapter position, so the same code
   * serves recycled rows and the sticky plot view.
   */
  abstract static class Holder extends RecyclerView.ViewHolder {
    Holder(View itemView) {
      super(itemView);
    }

    abstract void update(OverviewData data, int position);
  }

  class PlotHolder extends Holder {

    private final TextView name;
    private final TextView dimensions;
    private final Button addPlot;

    PlotHolder(View itemView) {
      super(itemView);
      name = itemView.findViewById(R.id.name);
      dimensions = itemView.findViewById(R.id.dimensions);
      addPlot = itemView.findViewById(R.id.button_add_plot);
    }

    @Override
    void update(OverviewData data, int position) {
      // The plot comes from the position's offset in its group divided by the template size, so
      // any position in the same row yields the same plot, not just the plot item.
      int plotIdx = getPlotIdx(position);
      ColGroup colGroup = colGroupItems.get(position);

      // True only for positions inside the first group that covers every plot; there the plot's
      // own name is shown and adding a plot can be offered.
      boolean all = allUniqueGroup != null && position >= allUniqueGroup.start && position < allUniqueGroup.end();
      boolean hasName = false;

      if (all) {
        name.setText(data.plot(plotIdx));
        hasName = true;
      } else {
        List<String> values = new ArrayList<>();
        // Collects the names of the plot details that belong to this group, in the data's detail
        // order, skipping null names.
        for (int dmIdx = 0; dmIdx < data.countPlotDetails(); dmIdx++) {
          String dmId = data.plotDMId(dmIdx);
          if (colGroup.dmIds.contains(dmId)) {
            String dmName = data.plotDMName(dmIdx);
            if (dmName != null) {
              values.add(dmName);
            }
          }
        }
        hasName = !values.isEmpty();

        if (!values.isEmpty()) {
          name.setText(Joiner.on(", ").join(values));
        } else if (colGroup.hasSite) {
          name.setText(R.string.site);
        } else {
          name.setText(R.string.trial);
        }
      }

      // Builds the second line as plot length, then treatment, then this group's detail values,
      // bolding the highlighted ones.
      SpannableStringBuilder dm = new SpannableStringBuilder();
      boolean showPlotLength = data.showPlotLength(plotIdx);
      if (showPlotLength) {
        dm.append(data.plotLength(plotIdx));
      }
      // The treatment prefix appears only when a name was found above; with the site or trial
      // fallback it is dropped.
      String treatmentName = data.treatmentName(plotIdx);
      if (treatmentName != null && hasName) {
        if (showPlotLength) {
          dm.append(", ");
        }
        dm.append(treatmentName);
        dm.append(": ");
      }
      // A detail needs a leading ", " only after the plot length with no treatment shown. After
      // "Treatment: " it does not. For example, "10 m, T1: a, b" or "10 m, a, b".
      boolean needsSeparator = showPlotLength && (treatmentName == null || !hasName);

      for (int dmIdx = 0; dmIdx < data.countPlotDetails(); dmIdx++) {
        String dmId = data.plotDMId(dmIdx);
        if (colGroup.dmIds.contains(dmId)) {
          if (needsSeparator) {
            dm.append(", ");
          }

          if (data.highlightPlotDetail(plotIdx, dmIdx)) {
            ViewUtils.appendBold(dm, data.plotDetail(plotIdx, dmIdx));
          } else {
            dm.append(data.plotDetail(plotIdx, dmIdx));
          }
          needsSeparator = true;
        }
      }

      dimensions.setText(SpannableString.valueOf(dm));

      // The click listener is set even when the button is hidden; only the visibility depends on
      // the group and the data.
      ViewUtils.setVisible(addPlot, all && data.canAddPlot());
      addPlot.setOnClickListener(v -> listener.onPlotClick(plotIdx));
    }
  }

  /**
   * Closes each plot's block in the list and binds nothing.
   */
  static class PlotFooterHolder extends Holder {

    PlotFooterHolder(View itemView) {
      super(itemView);
    }

    @Override
    void update(OverviewData data, int position) {
    }

  }

  class HeaderHolder extends Holder {

    private final LinearLayout container;
    private final TextView header;
    private final AppCompatImageButton actions;

    HeaderHolder(View itemView) {
      super(itemView);
      container = itemView.findViewById(R.id.container);
      header = itemView.findViewById(R.id.header);
      actions = itemView.findViewById(R.id.actions);
    }

    @Override
    void update(OverviewData data, int position) {
      ItemTypeDescr descr = descrForPosition(position);

      // firstVisible marks a header with no header shown above it in the template. Such a header
      // gets 12 dp of outer spacing unless it is the row's first cell, and 9 dp instead of 16 dp
      // of inner top padding.
      itemView.setPadding(0, (int) (descr.firstVisible && descr.headerIdx > 0 ? UnitUtils.dpToPx(12) : UnitUtils.dpToPx(0)), 0, 0);
      container.setPadding(container.getPaddingLeft(), (int) (descr.firstVisible ? UnitUtils.dpToPx(9) : UnitUtils.dpToPx(16)), container.getPaddingRight(), 0);
      setViewBackgroundColor(container, descr);

      String headerName = data.headerLabel(descr.headerRowIdx, descr.headerIdx);
      String rowName = data.headerRowName(descr.headerRowIdx);
      header.setText(rowName + ": " + headerName);

      ViewUtils.setVisible(actions, data.headerHasMenu(descr.headerRowIdx, descr.headerIdx));
      // Position, header row and header index are captured at bind time, so the menu acts on the
      // item this holder showed when it was bound.
      actions.setOnClickListener(v -> HeaderRowAdapter.openMenu(listener, data, v, position, descr.headerRowIdx, descr.headerIdx));
    }

  }

  class ObservationHolder extends Holder {

    private final LinearLayout inner;
    private final TextView header;
    private final TextView value;

    ObservationHolder(View itemView) {
      super(itemView);
      inner = itemView.findViewById(R.id.inner);
      header = itemView.findViewById(R.id.header);
      value = itemView.findViewById(R.id.value);
    }

    @Override
    void update(OverviewData data, int position) {
      ItemTypeDescr descr = descrForPosition(position);
      int valueIdx = getValueIdx(position);

      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) inner.getLayoutParams();
      // Each observation is followed in its template at least by the plot footer, so position + 1
      // stays inside the list. The larger 9 dp margin ends a run of observations.
      if (descrForPosition(position + 1).type != TYPE_OBSERVATION) {
        params.bottomMargin = (int) UnitUtils.dpToPx(9);
      } else {
        params.bottomMargin = (int) UnitUtils.dpToPx(6);
      }
      inner.setLayoutParams(params);

      List<String> values = new ArrayList<>();
      // The label joins this column's header labels from the value row down to the bottom header
      // row, skipping hidden rows and empty labels; for example, the labels "Height" and "cm" give
      // "Height, cm".
      for (int row = valueHeaderRow; row < data.headerHeight(); row++) {
        String val = data.headerByCol(row, descr.colIdx);
        if (!TextUtils.isEmpty(val) && data.isHeaderRowVisible(row)) {
          values.add(val);
        }
      }

      header.setText(Joiner.on(", ").join(values));
      setViewBackgroundColor(itemView, descr);

      ViewUtils.setVisible(value, !TextUtils.isEmpty(data.value(valueIdx)));
      value.setText(data.value(valueIdx));

      // The background is picked in priority order: active, disabled, not editable, empty, then
      // normal. Only the active, empty and normal cases have variants for values with extras.
      if (data.active(valueIdx)) {
        if (data.hasExtras(valueIdx)) {
          inner.setBackgroundResource(R.drawable.view_overview_linear_value_extra_inner_background_active);
        } else {
          inner.setBackgroundResource(R.drawable.view_overview_linear_value_inner_background_active);
        }
      } else if (data.isDisabled(valueIdx)) {
        inner.setBackgroundResource(R.drawable.view_overview_linear_value_inner_background_disabled);
      } else if (data.cantEdit(valueIdx)) {
        inner.setBackgroundResource(R.drawable.view_overview_linear_value_inner_background_cant_edit);
      } else if (TextUtils.isEmpty(data.value(valueIdx))) {
        if (data.hasExtras(valueIdx)) {
          inner.setBackgroundResource(R.drawable.view_overview_linear_value_extra_inner_background_missing);
        } else {
          inner.setBackgroundResource(R.drawable.view_overview_linear_value_inner_background_missing);
        }
      } else {
        if (data.hasExtras(valueIdx)) {
          inner.setBackgroundResource(R.drawable.view_overview_linear_value_extra_inner_background);
        } else {
          inner.setBackgroundResource(R.drawable.view_overview_linear_value_inner_background);
        }
      }

      inner.setOnClickListener(v -> listener.onValueClick(valueIdx));
    }
  }

  /**
   * One entry of a group's per-plot template. headerRowIdx and headerIdx locate the header cell,
   * or are -1 for plot and footer items, and colIdx is the column, which for a header is the first
   * column of its span.
   */
  private static class ItemTypeDescr {
    final int type;
    final boolean firstVisible;
    final int headerRowIdx;
    final int headerIdx;
    final int colIdx;

    ItemTypeDescr(int type, boolean firstVisible, int headerRowIdx, int headerIdx, int colIdx) {
      this.type = type;
      this.firstVisible = firstVisible;
      this.headerRowIdx = headerRowIdx;
      this.headerIdx = headerIdx;
      this.colIdx = colIdx;
    }
  }

  private final Listener listener;
  /**
   * Wraps a view supplied by the caller; it is bound on demand through updateSticky rather than by
   * the RecyclerView.
   */
  private final PlotHolder stickyPlot;

  private OverviewData data;
  /**
   * Header row whose cells become observation items; it is chosen in resetDescrs.
   */
  private int valueHeaderRow;

  /**
   * A block of consecutive adapter positions from start: itemTypeDescrs repeated once per entry of
   * rowIdxs, covering the columns in colIdxs. For example, 3 rows and a template of 5 descriptors
   * give size 15 and an end of start + 15.
   */
  private static class ColGroup {
    int start = 0;
    List<ItemTypeDescr> itemTypeDescrs = new ArrayList<>();
    Set<Integer> colIdxs = new HashSet<>();
    List<Integer> rowIdxs = new ArrayList<>();
    boolean hasSite = false;
    Set<String> dmIds;

    int size() {
      return rowIdxs.size() * itemTypeDescrs.size();
    }

    int end() {
      return start + size();
    }
  }

  /**
   * First group whose row count equals the plot count, or null if no group qualifies.
   */
  private ColGroup allUniqueGroup = null;
  private final List<ColGroup> colGroups = new ArrayList<>();
  /**
   * One entry per adapter position, each pointing at the group that owns that position, so lookups
   * by position are direct.
   */
  private final List<ColGroup> colGroupItems = new ArrayList<>();

  public interface Listener extends HeaderRowAdapter.Listener {
    void onValueClick(int valueIdx);

    void onPlotClick(int plotIdx);
  }

  public LinearAdapter(Listener listener, OverviewData data, View stickyPlot) {
    this.listener = listener;
    this.stickyPlot = new PlotHolder(stickyPlot);
    update(data);
  }

  /**
   * Rebuilds every position table before notifying, so binding never sees descriptors from the old
   * data.
   */
  public void update(OverviewData data) {
    this.data = data;
    resetDescrs(data);
    notifyDataSetChanged();
  }

  public boolean isPlot(int position) {
    return getItemViewType(position) == TYPE_PLOT;
  }

  public boolean isPlotFooter(int position) {
    return getItemViewType(position) == TYPE_PLOT_FOOTER;
  }

  /**
   * Binds the sticky view as the plot item for the row that contains the position.
   */
  public void updateSticky(int position) {
    stickyPlot.update(data, position);
  }

  /**
   * Returns the position of the given header cell in the first row of the group that owns the
   * position, or -1 when that group's template has no such header.
   */
  public int targetColumn(int position, int row, int header) {
    ColGroup colGroup = colGroupItems.get(position);
    for (int i = 0; i < colGroup.itemTypeDescrs.size(); i++) {
      ItemTypeDescr itemTypeDescr = colGroup.itemTypeDescrs.get(i);
      if (itemTypeDescr.headerRowIdx == row && itemTypeDescr.headerIdx == header) {
        return colGroup.start + i;
      }
    }
    return -1;
  }

  /**
   * Position of the plot item in the plotIdx-th row of the all-plots group, stepping one template
   * length per row; 0 when there is no such group.
   */
  public int targetPlotHeader(int plotIdx) {
    if (allUniqueGroup == null) return 0;
    return allUniqueGroup.start + plotIdx * allUniqueGroup.itemTypeDescrs.size();
  }

  public int targetValue(int valueIdx) {
    // The row comes from the normalized value index, while the column comes from the raw index;
    // with 4 columns, raw index 9 is column 1.
    int rowIdx = data.values.norm.normValueIdx(valueIdx) / data.nCols();
    int colIdx = valueIdx % data.nCols();

    for (ColGroup colGroup : colGroups) {
      int i = 0;
      for (ItemTypeDescr itemTypeDescr : colGroup.itemTypeDescrs) {
        if (itemTypeDescr.type == TYPE_OBSERVATION && itemTypeDescr.colIdx == colIdx) {
          // A column may appear in several groups. The first group that also holds the row gives
          // the position: start, plus row offset times template size, plus descriptor offset.
          int position = colGroup.rowIdxs.indexOf(rowIdx);
          if (position >= 0) {
            return colGroup.start + position * colGroup.itemTypeDescrs.size() + i;
          }
        }
        i++;
      }
    }
    return -1;
  }

  /**
   * Scans later positions in list order for an observation that is empty and editable. Returns
   * valueIdx itself when it has no position, and -1 when no later value qualifies.
   */
  public int nextEmptyValueIdx(int valueIdx) {
    int position = targetValue(valueIdx);
    if (position == -1) return valueIdx;

    for (int i = position + 1; i < getItemCount(); i++) {
      if (descrForPosition(i).type == TYPE_OBSERVATION) {
        int nextValueIdx = getValueIdx(i);
        if (data.isEmptyEditable(nextValueIdx)) {
          return nextValueIdx;
        }
      }
    }
    return -1;
  }

  @Override
  public int getItemViewType(int position) {
    ItemTypeDescr descr = descrForPosition(position);
    return descr.type;
  }

  /**
   * The descriptor repeats every template length; for example, with start 20 and 5 descriptors,
   * position 27 is offset 7 and uses descriptor 2.
   */
  private ItemTypeDescr descrForPosition(int position) {
    ColGroup colGroup = colGroupItems.get(position);
    int i = position - colGroup.start;
    int descrIdx = i % colGroup.itemTypeDescrs.size();
    return colGroup.itemTypeDescrs.get(descrIdx);
  }

  @Override
  public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == TYPE_PLOT) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_overview_linear_plot, parent, false);
      return new PlotHolder(view);
    } else if (viewType == TYPE_PLOT_FOOTER) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_overview_linear_plot_footer, parent, false);
      return new PlotFooterHolder(view);
    } else if (viewType == TYPE_HEADER) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_overview_linear_header, parent, false);
      return new HeaderHolder(view);
    } else {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_overview_linear_value, parent, false);
      return new ObservationHolder(view);
    }
  }

  @Override
  public void onBindViewHolder(Holder holder, int position) {
    holder.update(data, position);
  }

  @Override
  public int getItemCount() {
    // Groups are laid out back to back from 0, so the last group's end is the total count.
    return colGroups.size() == 0
        ? 0
        : colGroups.get(colGroups.size() - 1).end();
  }

  private int getPlotIdx(int position) {
    ColGroup descr = colGroupItems.get(position);
    int i = position - descr.start;
    // Example: start 20, a template of 5, position 27: row slot 7 / 5 = 1, so the plot is
    // rowIdxs[1].
    int plotDescrIdx = i / descr.itemTypeDescrs.size();
    return descr.rowIdxs.get(plotDescrIdx);
  }

  private int getValueIdx(int position) {
    ItemTypeDescr descr = descrForPosition(position);
    // Values are indexed row by row: plot index times column count, plus the column.
    return getPlotIdx(position) * data.nCols() + descr.colIdx;
  }

  private void setViewBackgroundColor(View view, ItemTypeDescr descr) {
    int colorNumber = data.headerColorNumber(descr.headerRowIdx, descr.headerIdx);
    // The colour number wraps around the palette, so with 8 colours number 10 picks entry 2.
    view.setBackgroundColor(HeaderRowAdapter.colors[colorNumber % HeaderRowAdapter.colors.length]);
  }

  private void resetDescrs(OverviewData data) {
    // If the observation row is hidden, the lowest visible header row takes its place; if no row
    // is visible, the observation row is kept.
    valueHeaderRow = data.observationRowIdx;
    if (!data.isHeaderRowVisible(valueHeaderRow)) {
      for (int row = data.headerHeight() - 1; row >= 0; row--) {
        if (data.isHeaderRowVisible(row)) {
          valueHeaderRow = row;
          break;
        }
      }
    }

    allUniqueGroup = null;
    colGroups.clear();
    for (IndexNormalizer.NormalizedRowGroup group : data.values.norm.getNormalizedRowGroups()) {
      ColGroup colGroup = new ColGroup();

      Set<String> datasetIds = new HashSet<>();
      for (Dataset dataset : group.datasets) {
        datasetIds.add(dataset.id);
      }
      for (int i = 0; i < data.nCols(); i++) {
        if (datasetIds.contains(data.dataset(i).id)) colGroup.colIdxs.add(i);
      }

      colGroup.dmIds = group.dmIds;
      colGroup.hasSite = group.hasSite;
      colGroup.rowIdxs = group.rowIdxs;

      // Only the first group that covers every plot becomes the all-plots group.
      if (allUniqueGroup == null && colGroup.rowIdxs.size() == data.countPlots()) {
        allUniqueGroup = colGroup;
      }

      colGroups.add(colGroup);
    }

    colGroupItems.clear();
    // Second pass: templates are built and groups laid out one after another, each starting where
    // the previous one ended.
    int yOffset = 0;
    for (ColGroup colGroup : colGroups) {
      colGroup.start = yOffset;

      colGroup.itemTypeDescrs.clear();
      colGroup.itemTypeDescrs.add(new ItemTypeDescr(TYPE_PLOT, false, -1, -1, -1));
      // Recursion from header row 0 across all columns fills the part between the plot item and
      // the footer.
      resetDescrs(colGroup, data, true, 0, 0, data.nCols());
      colGroup.itemTypeDescrs.add(new ItemTypeDescr(TYPE_PLOT_FOOTER, false, -1, -1, -1));
      // Adds this group once per position it occupies, which keeps colGroupItems the same length
      // as the item count.
      for (int i = 0; i < colGroup.size(); i++) {
        colGroupItems.add(colGroup);
      }
      yOffset = colGroup.end();
    }
  }

  // Adds the descriptors for the columns [start, end) of a header row, recursing down to the value row.
  private void resetDescrs(ColGroup colGroup, OverviewData data, boolean first, int headerRowIdx, int start, int end) {
    // Finds the header cell that starts at column start by summing spans; for spans 2, 3 and start
    // 5 it stops at headerIdx 2.
    int headerIdx = 0;
    for (int i = 0; i < start; ) {
      i += data.headerRowSpanCount(headerRowIdx, headerIdx);
      headerIdx++;
    }

    // At the value row, each of the group's columns becomes an observation item and columns
    // outside colIdxs are left out. A cell spanning several columns gives them all the same header
    // index.
    if (headerRowIdx == valueHeaderRow) {
      while (start < end) {
        int rowCount = data.headerRowSpanCount(headerRowIdx, headerIdx);
        for (int i = 0; i < rowCount; i++, start++) {
          if (colGroup.colIdxs.contains(start)) {
            colGroup.itemTypeDescrs.add(new ItemTypeDescr(TYPE_OBSERVATION, first, valueHeaderRow, headerIdx, start));
          }
        }
        headerIdx++;
      }
    } else {
      while (start < end) {
        int oldStart = start;

        int rowCount = data.headerRowSpanCount(headerRowIdx, headerIdx);
        start += rowCount;

        // A cell whose span holds none of the group's columns adds nothing, neither a header nor
        // anything below it.
        boolean skip = true;
        for (Integer colIdx : colGroup.colIdxs) {
          if (colIdx >= oldStart && colIdx < start) {
            skip = false;
            break;
          }
        }

        if (skip) {
          headerIdx++;
          continue;
        }

        // A header is added only for a visible row with a non-empty label. Otherwise the items
        // under it inherit first, so the topmost item actually shown carries the flag.
        boolean firstForReal = true;
        if (data.isHeaderRowVisible(headerRowIdx) && !TextUtils.isEmpty(data.headerLabel(headerRowIdx, headerIdx))) {
          colGroup.itemTypeDescrs.add(new ItemTypeDescr(TYPE_HEADER, first, headerRowIdx, headerIdx, oldStart));
          firstForReal = false;
        }
        // Recurses into the next header row for exactly this cell's span of columns.
        resetDescrs(colGroup, data, first && firstForReal, headerRowIdx + 1, oldStart, oldStart + data.headerRowSpanCount(headerRowIdx, headerIdx));

        headerIdx++;
      }
    }
  }

}
