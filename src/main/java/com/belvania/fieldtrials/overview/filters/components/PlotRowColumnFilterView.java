/*
 * Editor for plot row and column filters. Each row filter is a NumberEditView holding one number,
 * and each column filter is a RangeInputView holding a min–max range. They are stacked in one
 * container in the order they were created. bind matches the given lists to the existing editors
 * by index, reusing an editor where there is one and appending a new one otherwise. Edits and
 * removals are reported by the editor's current index through callbacks from setCallbacks.
 * setCallbacks must run before any editor is edited or removed, because those callbacks are called
 * without a null check.
 */
package com.belvania.fieldtrials.overview.filters.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Range;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.common.util.BiConsumer;
import com.belvania.fieldtrials.R;

import java.util.ArrayList;
import java.util.List;

import androidx.core.util.Consumer;
import kotlin.ranges.IntRange;

public class PlotRowColumnFilterView extends LinearLayout {
    private final TextView titleView;
    private final TextView emptyView;
    private final LinearLayout container;
    private final Button addRowButton;
    private final Button addColumnButton;
    /**
     * These lists run in creation order, and an editor's position in its list is the index
     * reported to the callbacks.
     */
    private List<NumberEditView> rowFilters = new ArrayList<>();
    private List<RangeInputView> columnFilters = new ArrayList<>();
    private Consumer onRowRemoved;
    private Consumer onColumnRemoved;
    private BiConsumer onRowChanged;
    private BiConsumer onColumnChanged;

    public PlotRowColumnFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);

        View.inflate(context, R.layout.view_plot_row_column_filter, this);
        titleView = findViewById(R.id.txt_filter_title);
        emptyView = findViewById(R.id.txt_empty);
        container = findViewById(R.id.filter_container);

        addRowButton = findViewById(R.id.btn_add_row);
        addColumnButton = findViewById(R.id.btn_add_column);
    }

    private void addRowFilter(Integer value) {
        NumberEditView f = new NumberEditView(getContext(), null);
        f.setValue(value);
        // The lambdas capture the editor rather than an index, so its index is looked up when the
        // event fires and stays correct after earlier editors are removed.
        f.bindCallbacks(
                () -> removeRowFilter(f),
                v -> onRowValueChanged(f, (Integer) v)
        );

        container.addView(f);

        rowFilters.add(f);
    }

    private void addColumnFilter(Integer min, Integer max) {
        RangeInputView f = new RangeInputView(getContext(), null);
        f.setRange(min, max);
        f.setListeners(
                () -> removeColumnFilter(f),
                 (range) -> onColumnRangeChanged(f, (Range) range)
        );

        container.addView(f);

        columnFilters.add(f);
    }

    private void removeRowFilter(NumberEditView f) {
        // The index is read before removal, so the callback gets the removed editor's position.
        // Afterwards each later editor shifts down by one: removing index 1 of three makes the old
        // index 2 become 1.
        int index = rowFilters.indexOf(f);
        onRowRemoved.accept(index);
        container.removeView(f);
        rowFilters.remove(f);
    }

    private void onRowValueChanged(NumberEditView f, Integer v) {
        int index = rowFilters.indexOf(f);
        // An editor that is no longer in the list yields -1, and its late value changes are
        // dropped.
        if (index == -1) return;
        onRowChanged.accept(index, v);
    }

    private void removeColumnFilter(RangeInputView f) {
        int index = columnFilters.indexOf(f);
        onColumnRemoved.accept(index);
        container.removeView(f);
        columnFilters.remove(f);
    }

    private void onColumnRangeChanged(RangeInputView f, Range range) {
        int index = columnFilters.indexOf(f);
        if (index == -1) return;
        onColumnChanged.accept(index, range);
    }

    public void setCallbacks(
            @NonNull Runnable onAddRow,
            @NonNull Runnable onAddColumn,
            @NonNull Consumer<Integer> onRowRemoved,
            @NonNull Consumer<Integer> onColumnRemoved,
            @NonNull BiConsumer<Integer, Integer> onRowChanged,
            @NonNull BiConsumer<Integer, Range> onColumnChanged) {
        addRowButton.setOnClickListener(v -> onAddRow.run());
        addColumnButton.setOnClickListener(v -> onAddColumn.run());

        this.onRowRemoved = onRowRemoved;
        this.onColumnRemoved = onColumnRemoved;
        this.onRowChanged = onRowChanged;
        this.onColumnChanged = onColumnChanged;
    }

    public void bind(String title,
                     List<Integer> rows,
                     List<IntRange> columnRanges) {
        if (title == null) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setVisibility(VISIBLE);
            titleView.setText(title);
        }

        // The empty message shows only when there are neither rows nor column ranges.
        if (rows.isEmpty() && columnRanges.isEmpty()) {
            emptyView.setVisibility(VISIBLE);
        } else {
            emptyView.setVisibility(GONE);
        }

        for (int i = 0; i < rows.size(); i++) {
            // Editor i is reused for value i when it exists. With two row editors and rows [4, 7,
            // 9], the first two are updated and one new editor is appended for 9.
            NumberEditView f = rowFilters.size() > i ? rowFilters.get(i) : null;
            Integer value = rows.get(i);

            if (f == null) {
                addRowFilter(value);
            } else {
                f.setValue(value);
            }
        }

        for (int i = 0; i < columnRanges.size(); i++) {
            RangeInputView f = columnFilters.size() > i ? columnFilters.get(i) : null;
            IntRange range = columnRanges.get(i);

            if (f == null) {
                // IntRange bounds are inclusive, and both are passed on as the editor's min and
                // max.
                addColumnFilter(range.getFirst(), range.getLast());
            } else {
                f.setRange(range.getFirst(), range.getLast());
            }

        }
    }
}
