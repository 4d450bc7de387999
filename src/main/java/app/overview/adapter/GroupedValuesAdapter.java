/*
 * Lays out a trial's cells as a RecyclerView list split into sections, one per ColumnGroup, with
 * each section's descriptor sequence repeated once for every row index it holds. setValues runs
 * buildSections, which walks the header rows recursively through buildColumns to build each
 * sequence (header, then group labels and items, then spacer). It also fills rows with one Section
 * reference per adapter position. Every lookup takes a position's offset within its section: the
 * remainder by the sequence length picks the descriptor, and the quotient picks the row index.
 * selectedIndex, selectedSection, sections and rows are shared state that all lookups and holders
 * read, so they are rebuilt together whenever the data changes.
 */
package app.overview.adapter;

import com.belvania.fieldtrials.utils.UnitUtils;
import com.belvania.fieldtrials.utils.ViewUtils;
import com.google.common.base.Joiner;
import app.trial.TrialDataController;
import app.trial4.ColumnGroup;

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

import com.belvania.fieldtrials.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GroupedValuesAdapter extends RecyclerView.Adapter {
    private final ValueListener listener;
    /**
     * Holder bound to the view passed to the constructor rather than to a recycled one; only
     * bindHeader fills it.
     */
    private final HeaderHolder header;
    private TrialDataController values;
    /**
     * Header row whose cells become individual item descriptors; buildColumns recurses down to it,
     * and FooterHolder lists names from this row onward.
     */
    private int selectedIndex;
    /**
     * First section whose row index count equals getPlotCount. Its headers show the row name and
     * the submit action, and getFirstPosition counts from it. It is null when no section matches.
     */
    private Section selectedSection = null;
    private final List sections = new ArrayList<>();
    /**
     * One entry per adapter position, each the Section that owns it, so rows.size() equals
     * getItemCount().
     */
    private final List rows = new ArrayList<>();

    public GroupedValuesAdapter(ValueListener listener, TrialDataController values, View headerView,
                                String defaultTrialLabel) {
        this.listener = listener;
        header = new HeaderHolder(headerView, defaultTrialLabel);
        // setValues builds the sections, so the adapter can answer lookups right after
        // construction.
        setValues(values);
    }

    /**
     * Picks the descriptor by the remainder of the offset within the section, because the section
     * repeats its sequence once per row index. Example: 5 descriptors, start 10, position 17 gives
     * offset 7, and 7 % 5 = 2, the third descriptor.
     */
    private ItemDescriptor getItem(int position) {
        Section section = (Section) rows.get(position);
        int itemSectionPosition = position - section.start;
        return (ItemDescriptor) section.columns.get(itemSectionPosition % section.columns.size());
    }

    /**
     * Uses the same offset as getItem but divides by the sequence length to find the row index
     * block. Offset 7 with 5 descriptors gives block 1, so colValues.get(1) is returned.
     */
    private int getValueIndex(int position) {
        Section section = (Section) rows.get(position);
        int itemSectionPosition = position - section.start;
        return (Integer) section.colValues.get(itemSectionPosition / section.columns.size());
    }

    /**
     * Flat cell index of an item position: row index times cells per plot plus the column. Row
     * index 7, 4 cells per plot and column 2 give 30. Only item descriptors carry the cell's own
     * column, so this is meaningful only for them.
     */
    private int getPosition(int position) {
        ItemDescriptor descr = getItem(position);
        int valueIdx = getValueIndex(position);
        return valueIdx * values.getCellsPerPlot() + descr.colIndex;
    }

    private void buildSections(TrialDataController values) {
        // Falls back to the last counted header row when the default one is not counted; if none
        // is counted, the default stays.
        selectedIndex = values.findDefaultDimension();
        if (!values.isCellCounted(selectedIndex)) {
            for (int i = values.getColumnCount() - 1; i >= 0; --i) {
                if (values.isCellCounted(i)) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        // Reset before the loop so that, after a rebuild, the first section matching the plot
        // count is chosen again.
        selectedSection = null;
        sections.clear();
        for (ColumnGroup colSection : values.getCellsList()) {
            Section section = new Section();
            section.visibleIndices.addAll(colSection.getColumnIndexes());
            section.groupKeys = colSection.getDimensionMetaIds();
            section.placeholder = colSection.hasSite();
            section.colValues = colSection.getRowIndexes();
            // Only a section whose row index count equals the plot count can be selected, and the
            // first such one is kept.
            if (selectedSection == null && section.colValues.size() == values.getPlotCount()) {
                selectedSection = section;
            }
            sections.add(section);
        }
        rows.clear();
        int rowIdx = 0;
        for (Section section : (List<Section>) sections) {
            section.start = rowIdx;
            // The sequence is always a header, then the descriptors from buildColumns, then a
            // spacer. It therefore has at least two entries, so the modulo and division in getItem
            // and getValueIndex never divide by zero.
            section.columns.clear();
            section.columns.add(new ItemDescriptor(ITEM_TYPE_HEADER, false,
                    -1, -1, -1));
            int numCols = values.getCellsPerPlot();
            // Starts at header row 0 across all cells per plot, with firstInGroup true.
            buildColumns(section, values, true, 0, 0, numCols);
            section.columns.add(new ItemDescriptor(ITEM_TYPE_SPACER, false,
                    -1, -1, -1));
            // Adds one reference per position the section spans; a section with no row indexes
            // spans zero and adds none.
            for (int i = 0; i < section.getSpan(); ++i) {
                rows.add(section);
            }
            // Sections are laid out back to back, so the next one starts where this one ends.
            rowIdx = section.getEndPosition();
        }
    }

    /**
     * Adds the descriptors for the visible columns in [firstCol, colCount) of header row cellIdx,
     * descending into the following header rows until the selected one is reached.
     */
    private void buildColumns(Section section, TrialDataController data, boolean firstInGroup,
                              int cellIdx, int firstCol, int colCount) {
        // Sums the ranks of this row's cells until reaching firstCol, which leaves headerIdx on
        // the cell that starts there. Example: ranks 2 and 3 with firstCol 5 stop at headerIdx 2.
        // The parent passes the column range of one of its own cells, and the loop counts on that
        // range starting at a cell boundary of this row.
        int skippedCols = 0;
        int headerIdx = 0;
        while (skippedCols < firstCol) {
            skippedCols += data.getCellRank(cellIdx, headerIdx);
            ++headerIdx;
        }
        // At the selected row each column becomes its own item, tagged with the cell covering it
        // and its column index. Hidden columns add nothing but still advance i.
        if (cellIdx == selectedIndex) {
            for (int i=firstCol; i < colCount; ) {
                int cellSize = data.getCellRank(cellIdx, headerIdx);
                for (int j=0; j < cellSize; ++j) {
                    if (section.visibleIndices.contains(i)) {
                        section.columns.add(new ItemDescriptor(ITEM_TYPE_ITEM,
                                firstInGroup, selectedIndex, headerIdx, i));
                    }
                    ++i;
                }
                ++headerIdx;
            }
        } else {
            // Above the selected row, a cell is kept only if at least one visible column lies in
            // its span [i, lastCol).
            for (int i=firstCol; i < colCount; ) {
                int lastCol = i + data.getCellRank(cellIdx, headerIdx);
                boolean visible = false;
                for (int idx : (Set<Integer>) section.visibleIndices) {
                    if (idx >= i && idx < lastCol) {
                        visible = true;
                        break;
                    }
                }
                // Skips the whole span of a cell that has no visible column, so none of its
                // descendants are added either.
                if (!visible) {
                    i += data.getCellRank(cellIdx, headerIdx);
                    ++headerIdx;
                    continue;
                }
                boolean skipLabel = false;
                // A counted row with a non-empty code gets a label descriptor ahead of its
                // children, and those children are then passed as not first in group.
                if (data.isCellCounted(cellIdx) && !TextUtils.isEmpty(
                        data.getCellCode(cellIdx, headerIdx))) {
                    skipLabel = true;
                    section.columns.add(new ItemDescriptor(ITEM_TYPE_GROUP_LABEL, firstInGroup,
                            cellIdx, headerIdx, i));
                }
                lastCol = i + data.getCellRank(cellIdx, headerIdx);
                // Recurses into the next header row, limited to this cell's columns.
                buildColumns(section, data, firstInGroup && !skipLabel, cellIdx + 1,
                        i, lastCol);
                i += data.getCellRank(cellIdx, headerIdx);
                ++headerIdx;
            }
        }
    }

    /**
     * Tints the view with the palette color picked by the header cell's priority.
     */
    private void applyCellColor(View itemView, ItemDescriptor descr) {
        // The modulo keeps any priority within the palette: priority 7 with 5 colors picks color
        // 2.
        int colorId = values.getCellPriority(descr.headerRow, descr.headerIndex);
        itemView.setBackgroundColor(CellAdapter.COLORS[colorId % CellAdapter.COLORS.length]);
    }

    public boolean isHeaderType(int position) {
        int type = getItemViewType(position);
        return type == ITEM_TYPE_HEADER;
    }

    public boolean isSpacerType(int position) {
        int type = getItemViewType(position);
        return type == ITEM_TYPE_SPACER;
    }

    /**
     * Returns the index of the next listed cell that has an extra value and is not pending,
     * the given index if the cell is not listed, or -1 if there is none.
     */
    public int findNextSelectable(int position) {
        // Maps the flat cell index to its item position; if the cell is not listed, the index is
        // handed back unchanged.
        int curPos = findHeaderPosition(position);
        if (curPos == -1) {
            return position;
        }
        // Scans forward from the next position through later row index blocks and sections. It
        // returns a flat cell index rather than an adapter position.
        curPos++;
        while (curPos < getItemCount()) {
            ItemDescriptor descr = getItem(curPos);
            if (descr.type == ITEM_TYPE_ITEM) {
                int itemPos = getPosition(curPos);
                if (values.isCellExtraPresent(itemPos) && !values.isCellPending(itemPos)) {
                    return itemPos;
                }
            }
            curPos++;
        }
        return -1;
    }

    public void bindHolder(BaseHolder baseHolder, int position) {
        baseHolder.bind(values, position);
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Item descriptors get a FooterHolder through the default branch. Header holders made here
        // fall back to the default dimension string, unlike the constructor's header, which uses
        // defaultTrialLabel.
        switch (viewType) {
            case ITEM_TYPE_HEADER:
                View headerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_grouped_header, parent, false);
                return new HeaderHolder(headerView,
                        parent.getContext().getString(R.string.default_dimension));
            case ITEM_TYPE_SPACER:
                View spacerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_grouped_side_shadow, parent, false);
                return new SpacerHolder(spacerView);
            case ITEM_TYPE_GROUP_LABEL:
                View columnView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_grouped_column, parent, false);
                return new ColumnHolder(columnView);
            default:
                View footerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_grouped_footer, parent, false);
                return new FooterHolder(footerView);
        }
    }

    @Override
    public int getItemCount() {
        // Sections are contiguous from 0, so the last section's end is the total count; with no
        // sections the count is 0.
        if (sections.size() == 0) {
            return 0;
        }
        Section last = (Section) sections.get(sections.size() - 1);
        return last.getEndPosition();
    }

    /**
     * Searches only the section that owns position. It returns the match's place in that section's
     * first row index block, whichever block position is in, or -1 if the cell is not in the
     * section.
     */
    public int findPosition(int position, int cellIndex, int headerIndex) {
        Section section = (Section) rows.get(position);
        for (int i=0; i < section.columns.size(); ++i) {
            ItemDescriptor descr = (ItemDescriptor) section.columns.get(i);
            if (descr.headerRow == cellIndex && descr.headerIndex == headerIndex) {
                return section.start + i;
            }
        }
        return -1;
    }

    /**
     * Each block starts with the header descriptor, so this is the header of block position in the
     * selected section. Start 20, 6 descriptors and position 3 give 38. Returns 0 when there is no
     * selected section.
     */
    public int getFirstPosition(int position) {
        if (selectedSection == null) {
            return 0;
        }
        return selectedSection.start + position * selectedSection.columns.size();
    }

    /**
     * Returns the adapter position of the item for a flat cell index, not of a section header. The
     * row index comes through toCellIndexWithOffset while the column comes from the raw index. The
     * first section holding both an item for that column and that row index wins, and -1 means no
     * section lists the cell.
     */
    public int findHeaderPosition(int position) {
        int curGroupIdx = values.toCellIndexWithOffset(position) / values.getCellsPerPlot();
        int colIdx = position % values.getCellsPerPlot();
        for (Section section : (List<Section>) sections) {
            int index = 0;
            for (ItemDescriptor descr : (List<ItemDescriptor>) section.columns) {
                if (descr.type != ITEM_TYPE_ITEM) {
                    index += 1;
                    continue;
                }
                if (descr.colIndex != colIdx) {
                    index += 1;
                    continue;
                }
                int groupIdx = section.colValues.indexOf(curGroupIdx);
                if (groupIdx < 0) {
                    index += 1;
                    continue;
                }
                // Example: block 1 of a section starting at 10 with 5 descriptors, item at
                // descriptor 3, gives 10 + 5 + 3 = 18.
                return section.start + groupIdx * section.columns.size() + index;
            }
        }
        return -1;
    }

    public void setValues(TrialDataController values) {
        this.values = values;
        // All sections are rebuilt before notifying, so no bind reads the layout left over from
        // the previous data.
        buildSections(values);
        notifyDataSetChanged();
    }

    public void bindHeader(int position) {
        // Binds the constructor's header view, not a recycled holder, to the section and row index
        // at position.
        header.bind(values, position);
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((BaseHolder) viewHolder, position);
    }

    /**
     * Binds group label descriptors: a label tinted by cell priority, with a toggle that opens the
     * item menu for its cell.
     */
    class ColumnHolder extends BaseHolder {
        private final TextView labelView;
        private final LinearLayout container;
        private final AppCompatImageButton toggleView;

        ColumnHolder(View columnView) {
            super(columnView);
            container = (LinearLayout) columnView.findViewById(R.id.container);
            labelView = (TextView) columnView.findViewById(R.id.trialName);
            toggleView = (AppCompatImageButton) columnView.findViewById(R.id.check);
        }

        private void onColumnClicked(TrialDataController data, int position,
                                     ItemDescriptor descr, View view) {
            CellAdapter.showItemMenu(listener, data, view, position, descr.headerRow, descr.headerIndex);
        }

        @Override
        void bind(TrialDataController data, int position) {
            ItemDescriptor descr = getItem(position);
            // The outer gap is added only for a first-in-group label that is not the row's first
            // cell. The container's own top padding is smaller for first-in-group labels.
            int paddingDp = (int)(descr.firstVisible && descr.headerIndex > 0 ? UnitUtils.dpToPx(12.0F)
                    : UnitUtils.dpToPx(0.0F));
            itemView.setPadding(0, paddingDp, 0, 0);
            paddingDp = (int) (descr.firstVisible ? UnitUtils.dpToPx(9.0F)
                    : UnitUtils.dpToPx(16.0F));
            container.setPadding(container.getPaddingLeft(), paddingDp,
                    container.getPaddingRight(), 0);
            applyCellColor(container, descr);
            String label = data.getCellNameByIndex(descr.headerRow, descr.headerIndex);
            String categoryCode = data.getCellCodeLabel(descr.headerRow);
            String shortLabel = categoryCode + ": " + label;
            labelView.setText(shortLabel);
            // The toggle is shown only for visible cells. Its listener is replaced on every bind,
            // so it always uses the current descriptor and position.
            ViewUtils.setVisible(toggleView,
                    data.isCellVisible(descr.headerRow, descr.headerIndex));
            toggleView.setOnClickListener(
                    view -> onColumnClicked(data, position, descr, view));
        }
    }

    /**
     * Shows a block's title, its values line and the submit action.
     */
    class HeaderHolder extends BaseHolder {
        private final Button actionButton;
        private final TextView titleView;
        private final TextView valuesView;
        private final String defaultLabel;

        HeaderHolder(View headerView, String defaultTrialLabel) {
            super(headerView);
            this.defaultLabel = defaultTrialLabel;
            titleView = (TextView) headerView.findViewById(R.id.itemTitle);
            valuesView = (TextView) headerView.findViewById(R.id.value);
            actionButton = (Button) headerView.findViewById(R.id.action);
        }

        private void onHeaderClicked(int index, View view) {
            listener.onHeaderSelected(index);
        }

        @Override
        void bind(TrialDataController data, int position) {
            int rowIndex = getValueIndex(position);
            Section section = (Section) rows.get(position);
            // Positions inside the selected section show the row name and count as active; all
            // other sections build a title from their dimension labels.
            boolean selected = selectedSection != null
                    && position >= selectedSection.start
                    && position < selectedSection.getEndPosition();
            boolean active = false;
            if (selected) {
                String sectionName = data.formatCellName(rowIndex);
                titleView.setText(sectionName);
                active = true;
            } else {
                // Collects the dimension label of every row owned by one of the section's group
                // keys, skipping null labels.
                List<String> valueLabels = new ArrayList<>();
                for (int i=0; i < data.getRowCount(); ++i) {
                    if (section.groupKeys.contains(data.getCellOwner(i))) {
                        String label = data.getCellDimension(i);
                        if (label != null) {
                            valueLabels.add(label);
                        }
                    }
                }
                if (!valueLabels.isEmpty()) {
                    // Sections whose placeholder flag is false get defaultLabel in front, so
                    // labels X and Y become "defaultLabel, X, Y".
                    if (!section.placeholder) {
                        valueLabels.add(0, defaultLabel);
                    }
                    String sectionName = Joiner.on(", ").join(valueLabels);
                    titleView.setText(sectionName);
                } else {
                    if (section.placeholder) {
                        titleView.setText(R.string.default_section);
                    } else {
                        titleView.setText(R.string.default_dimension);
                    }
                }
            }
            // Builds the values line. With version 2, code label L and plots A and B, an active
            // block gives "2, L: A, B" and an inactive one "2, A, B". Without multiple plots, an
            // active block gives "L: A, B". The last plot is bold.
            SpannableStringBuilder table = new SpannableStringBuilder();
            boolean multiPlot = data.hasMultiplePlots(rowIndex);
            if (multiPlot) {
                int version = data.getCellVersionNumber(rowIndex);
                table.append(version + "");
            }
            String plotLabel = data.getPlotCodeLabel(rowIndex);
            if (plotLabel != null && active) {
                if (multiPlot) {
                    table.append(", ");
                }
                table.append(plotLabel);
                table.append(": ");
            }
            // A leading comma is needed when the version number was written and no plot label was
            // appended. An appended plot label already ends with ": ".
            boolean addSeparator = multiPlot && (plotLabel == null || !active);
            for (int i=0; i < data.getRowCount(); ++i) {
                if (section.groupKeys.contains(data.getCellOwner(i))) {
                    if (addSeparator) {
                        table.append(", ");
                    }
                    if (data.isLastPlot(rowIndex, i)) {
                        ViewUtils.appendBold(table, data.getPlotLabel(rowIndex, i));
                    } else {
                        table.append(data.getPlotLabel(rowIndex, i));
                    }
                    addSeparator = true;
                }
            }
            valuesView.setText(SpannableString.valueOf(table));
            ViewUtils.setVisible(actionButton, active && data.canSubmit());
            // Reports the row index, not the adapter position.
            actionButton.setOnClickListener(view -> onHeaderClicked(rowIndex, view));
        }
    }

    /**
     * Binds item descriptors: names from the selected header row onward, the cell's formatted
     * value, and a background chosen from the cell's state.
     */
    class FooterHolder extends BaseHolder {
        private final TextView valuesView;
        private final LinearLayout container;
        private final TextView labelView;

        FooterHolder(View footerView) {
            super(footerView);
            container = (LinearLayout) footerView.findViewById(R.id.valueContainer);
            valuesView = (TextView) footerView.findViewById(R.id.trialName);
            labelView = (TextView) footerView.findViewById(R.id.valueLabel);
        }

        private void onFooterClicked(int position, View view) {
            listener.onValueSelected(position);
        }

        @Override
        void bind(TrialDataController data, int row) {
            ItemDescriptor descr = getItem(row);
            int position = GroupedValuesAdapter.this.getPosition(row);
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) container.getLayoutParams();
            // Every item is followed at least by the section's spacer, so row + 1 is always a
            // valid position. An item followed by a non-item gets the larger 9dp margin.
            ItemDescriptor nextDescr = getItem(row + 1);
            if (nextDescr.type != ITEM_TYPE_ITEM) {
                params.bottomMargin = (int) UnitUtils.dpToPx(9.0F);
            } else {
                params.bottomMargin = (int) UnitUtils.dpToPx(6.0F);
            }
            container.setLayoutParams(params);
            List<String> keyValues = new ArrayList<>();
            // Joins the non-empty names of counted header rows from selectedIndex to the last,
            // looked up with the item's cell index and column.
            for (int i=selectedIndex; i < data.getColumnCount(); ++i) {
                String value = data.getCellName(i, descr.headerIndex, descr.colIndex);
                if (TextUtils.isEmpty(value) || !data.isCellCounted(i)) {
                    continue;
                }
                keyValues.add(value);
            }
            String key = Joiner.on(", ").join(keyValues);
            valuesView.setText(key);
            applyCellColor(itemView, descr);
            String value = data.formatCellValue(position);
            ViewUtils.setVisible(labelView, !TextUtils.isEmpty(value));
            labelView.setText(value);
            // Background order: selectable, then value set, then pending, then empty value as
            // missing, else extra. The selectable, missing and extra cases each have a flagged
            // variant.
            if (data.isCellSelectable(position)) {
                if (data.isCellFlagged(position)) {
                    container.setBackgroundResource(R.drawable.selectable_border_flag);
                } else {
                    container.setBackgroundResource(R.drawable.selectable_border);
                }
            } else if (data.isCellValueSet(position)) {
                container.setBackgroundResource(R.drawable.chosen_value_highlight);
            } else if (data.isCellPending(position)) {
                container.setBackgroundResource(R.drawable.active_value_highlight);
            } else {
                if (TextUtils.isEmpty(value)) {
                    if (data.isCellFlagged(position)) {
                        container.setBackgroundResource(R.drawable.missing_value_highlight_flag);
                    } else {
                        container.setBackgroundResource(R.drawable.missing_value_highlight);
                    }
                } else {
                    if (data.isCellFlagged(position)) {
                        container.setBackgroundResource(R.drawable.extra_value_highlight_flag);
                    } else {
                        container.setBackgroundResource(R.drawable.extra_value_highlight);
                    }
                }
            }
            // Reports the flat cell index to the listener.
            container.setOnClickListener(view -> onFooterClicked(position, view));
        }
    }

    static abstract class BaseHolder extends RecyclerView.ViewHolder {
        BaseHolder(View itemView) {
            super(itemView);
        }

        abstract void bind(TrialDataController data, int position);
    }

    static class SpacerHolder extends BaseHolder {
        SpacerHolder(View spacerView) {
            super(spacerView);
        }

        /**
         * Spacers carry no data, so nothing is bound.
         */
        @Override
        void bind(TrialDataController data, int position) {
        }
    }

    /**
     * View type ids, also stored as each descriptor's type; item descriptors are displayed by
     * FooterHolder.
     */
    private static final int ITEM_TYPE_HEADER = 0;
    private static final int ITEM_TYPE_GROUP_LABEL = 2;
    private static final int ITEM_TYPE_ITEM = 3;
    private static final int ITEM_TYPE_SPACER = 1;

    /**
     * Callbacks receive the row index from a header and the flat cell index from an item.
     */
    public interface ValueListener extends CellAdapter.CellActions {
        void onHeaderSelected(int index);
        void onValueSelected(int position);
    }

    /**
     * One slot in a section's repeated sequence. Header and spacer descriptors hold -1 for
     * headerRow, headerIndex and colIndex. Labels hold their header row, cell and start column.
     * Items hold selectedIndex, the covering cell and their own column.
     */
    public static class ItemDescriptor {
        final int type;
        final boolean firstVisible;
        final int headerRow;
        final int headerIndex;
        final int colIndex;

        ItemDescriptor(int type, boolean firstVisible, int headerRow, int headerIndex,
                       int colIndex) {
            this.type = type;
            this.firstVisible = firstVisible;
            this.headerRow = headerRow;
            this.headerIndex = headerIndex;
            this.colIndex = colIndex;
        }

        @Override
        public String toString() {
            return "ItemTypeDescr{" +
                    "type=" + type +
                    ", firstVisible=" + firstVisible +
                    ", headerRowIdx=" + headerRow +
                    ", headerIdx=" + headerIndex +
                    ", colIdx=" + colIndex +
                    '}';
        }
    }

    /**
     * A ColumnGroup as laid out in the list. start is its first adapter position, and columns is
     * repeated once for each row index in colValues. visibleIndices limits which columns get
     * descriptors, and groupKeys picks the rows whose labels the header shows.
     */
    public static class Section {
        int start = 0;
        List columns = new ArrayList<>();
        public Set visibleIndices = new HashSet<>();
        List colValues = new ArrayList<>();
        Set groupKeys;
        boolean placeholder = false;
        int getEndPosition() {
            return start + getSpan();
        }
        int getSpan() {
            return colValues.size() * columns.size();
        }
    }
}
