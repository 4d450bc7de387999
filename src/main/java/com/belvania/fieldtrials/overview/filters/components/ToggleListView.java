/*
 * Grid of toggle chips built from a FilterItemSource, with an optional title and a view-all or
 * view-less button. The column count is fixed once in the constructor from the display width.
 * Collapsed, the adapter shows at most two rows of items; expanded, it shows all of them, and the
 * button appears only when the items fill more than two rows. Chip clicks send the position to
 * onToggle, and the button runs onExpand. The source decides isExpanded, so the owner must rebind
 * after changing it.
 */
package com.belvania.fieldtrials.overview.filters.components;

import app.valdalor.SpacingDecoration;

import com.belvania.fieldtrials.utils.UnitUtils;
import app.messages.android.FilterViewHolder;
import com.belvania.fieldtrials.utils.ViewUtils;
import app.ui.helpers.FilterItemSource;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;

import androidx.core.util.Consumer;

public class ToggleListView extends LinearLayout {
    /**
     * These sizes are converted once from dp to pixels: the gap between chips, the width budgeted
     * per chip, and the width kept out of the grid.
     */
    private static final int spacing = (int) UnitUtils.dpToPx(5);
    private static final int itemWidth = (int) UnitUtils.dpToPx(110);
    private static final int reservedWidth = (int) UnitUtils.dpToPx(32);

    private final TextView titleView;
    private final Button moreButton;
    private final RecyclerView recyclerView;
    private Consumer onToggle;
    private Runnable onExpand;
    private final int columnCount;

    public class ToggleAdapter extends RecyclerView.Adapter {
        private FilterItemSource data;
        /**
         * A new object is made on every setData and compared by identity in onItemClicked.
         */
        private Object token;
        /**
         * This is the column count; a collapsed list holds at most twice this many items.
         */
        private final int maxVisible;

        public ToggleAdapter(int maxVisible) {
            this.maxVisible = maxVisible;
        }

        private void onItemClicked(Object t, int position, View v) {
            boolean fromRecycler = t == token;
            if (onToggle != null && fromRecycler) {
                onToggle.accept(position);
            }
        }

        @NonNull
        @Override
        public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new FilterViewHolder(new ToggleView(parent.getContext(), null));
        }

        public void bindItem(@NonNull FilterViewHolder holder, int position) {
            if (data == null) return;

            ToggleView view = (ToggleView) holder.itemView;
            // Clicks bound before the data was last replaced carry an old token and are ignored
            Object boundToken = token;
            view.setListener(v -> {
                onItemClicked(boundToken, position, v);
            });
            view.setTitle(data.getName(position));
            view.setChecked(data.isChecked(position));
        }

        void setData(FilterItemSource data) {
            this.data = data;
            this.token = new Object();
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            if (data == null) return 0;
            if (data.isExpanded()) {
                return data.count();
            } else {
                // Collapsed lists are capped at two full rows, so 3 columns and 10 items show 6.
                return Math.min(data.count(), maxVisible * 2);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItem((FilterViewHolder) holder, position);
        }
    }

    public ToggleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        View.inflate(context, R.layout.view_toggle_list, this);
        titleView = findViewById(R.id.txt_filter_title);
        moreButton = findViewById(R.id.btn_expand);
        recyclerView = findViewById(R.id.recycler_view);

        Activity activity = ViewUtils.getActivity(this);
        if (activity != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            int usableWidth = displayMetrics.widthPixels - reservedWidth;
            // Columns are the usable width divided by chip width plus gap, at least one. A
            // 400dp-wide display gives (400 - 32) / (110 + 5) = 3 columns.
            columnCount = Math.max(1, usableWidth / (itemWidth + spacing));
        } else {
            // Without a reachable Activity there are no display metrics, so three columns are
            // assumed.
            columnCount = 3;
        }

        recyclerView.addItemDecoration(new SpacingDecoration(spacing, spacing));
        recyclerView.setAdapter(new ToggleAdapter(columnCount));
        recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
    }

    private void onMoreClicked(View v) {
        // setOnExpand must be called before the button can be pressed, because onExpand is run
        // without a null check.
        onExpand.run();
    }

    public void bind(@Nullable String title, @NonNull FilterItemSource data) {
        if (title == null) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setVisibility(VISIBLE);
            titleView.setText(title);
        }
        int twoRows = columnCount * 2;
        // The button shows only when the items fill more than the two collapsed rows. With 3
        // columns, 7 items show it and 6 do not.
        if (data.count() > twoRows) {
            moreButton.setVisibility(VISIBLE);
        } else {
            moreButton.setVisibility(GONE);
        }
        // The label follows the source's expanded state, which this view only reads. Whatever
        // handles onExpand must flip that state and call bind again.
        if (data.isExpanded()) {
            moreButton.setText(R.string.view_less);
        } else {
            moreButton.setText(R.string.view_all);
        }

        moreButton.setOnClickListener(this::onMoreClicked);

        ToggleAdapter adapter = (ToggleAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setData(data);
        }
    }

    public void setOnExpand(Runnable onExpand) {
        this.onExpand = onExpand;
    }

    public void setOnToggle(Consumer<Integer> onToggle) {
        this.onToggle = onToggle;
    }
}
