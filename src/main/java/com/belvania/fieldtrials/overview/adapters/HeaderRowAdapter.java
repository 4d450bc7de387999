/*
 * Fills one row of header labels in an overview from OverviewData. Each label's text, width,
 * height, colour and menu button come from the data and the two estimators, for the row set by
 * update(). Until update() supplies data, a row index and heights, the adapter reports no items.
 * Label clicks go straight to Listener. The action button goes through the static openMenu, which
 * enables menu items from the data and passes the chosen action to the listener.
 */
package com.belvania.fieldtrials.overview.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.overview.data.OverviewData;
import com.belvania.fieldtrials.overview.views.HeightEstimator;
import com.belvania.fieldtrials.overview.views.WidthEstimator;
import com.belvania.fieldtrials.utils.ViewUtils;

public class HeaderRowAdapter extends RecyclerView.Adapter<HeaderRowAdapter.ViewHolder> {

    /**
     * Header positions are given as a row index plus an index within that row.
     */
    public interface Listener {
        void onHeaderOpenMenu();
        void onHeaderClick(int headerRowIdx, int headerIdx);
        void onHeaderDuplicate(int anchorRowIdx, int headerRowIdx, int headerIdx);
        void onHeaderDelete(int headerRowIdx, int headerIdx);
        void onHeaderChangeDate(int headerIdx);
    }

    /**
     * Background palette of ten entries, picked by a header's colour number modulo the length.
     */
    public static final int[] colors = new int[]{
            0xffd0d2ff,
            0xffd2e09c,
            0xfffaf391,
            0xffffcccf,
            0xffd3eaff,
            0xffefcfeb,
            0xfff1d8bf,
            0xffe1eee3,
            0xffdee8f9,
            0xffd9d9d9
    };

    private OverviewData data;
    /**
     * -1 marks no assigned row, and getItemCount then returns 0.
     */
    private int rowIdx = -1;
    private HeightEstimator heights;
    private WidthEstimator widths;
    private final Listener listener;

    public HeaderRowAdapter(Listener listener) {
        this.listener = listener;
    }

    public void update(
            OverviewData data,
            int rowIdx,
            WidthEstimator widths,
            HeightEstimator heights) {
        this.data = data;
        this.rowIdx = rowIdx;
        this.widths = widths;
        this.heights = heights;

        // Every label may depend on the new data, row or estimates, so the whole list is redrawn.
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        ImageButton actions;

        ViewHolder(View itemView) {
            super(itemView);

            text = itemView.findViewById(R.id.text);
            actions = itemView.findViewById(R.id.actions);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context ctx = parent.getContext();
        View view = LayoutInflater.from(ctx).inflate(R.layout.view_overview_header_label, parent, false);
        return new HeaderRowAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The item and its text share the row's height, so all labels in a row are the same
        // height. Only the width varies by position.
        ViewGroup.LayoutParams p = holder.itemView.getLayoutParams();
        p.height = heights.labelHeight(rowIdx);
        holder.itemView.setLayoutParams(p);

        holder.text.setText(data.headerLabel(rowIdx, position));
        holder.text.setLayoutParams(
            new LinearLayout.LayoutParams(
                widths.labelWidth(rowIdx, position),
                heights.labelHeight(rowIdx)));
        // Single-line mode is taken from the height estimator.
        holder.text.setSingleLine(heights.singleLine());
        
        // The menu button is hidden for headers that report no menu.
        ViewUtils.setVisible(
                holder.actions,
                data.headerHasMenu(rowIdx, position));
        holder.actions.setOnClickListener((View view) -> {
            // This adapter passes -1 as the anchor row index, and openMenu only forwards that
            // value to onHeaderDuplicate.
            openMenu(listener, data, view, -1, rowIdx, position);
        });

        holder.itemView.setOnClickListener((View view) -> {
            listener.onHeaderClick(rowIdx, position);
        });

        // The modulo wraps large colour numbers. For example, colour number 12 gives 12 % 10 = 2,
        // which is the third palette entry.
        holder.itemView.setBackgroundColor(
                colors[data.headerColorNumber(rowIdx, position) % colors.length]);
    }

    @Override
    public int getItemCount() {
        // heights is checked because onBindViewHolder reads it for every item.
        if (data == null || rowIdx == -1 || heights == null) {
            return 0;
        }
        return data.countHeaders(rowIdx);
    }

    /**
     * @param anchorRowIdx - the row index passed on to onHeaderDuplicate
     * @param rowIdx - the index of the header row
     * @param idx - the index of the header
     */
    static void openMenu(
            Listener actionDelegate,
            OverviewData data,
            View anchor,
            int anchorRowIdx,
            int rowIdx,
            int idx) {
        // The listener hears that a menu is opening before the popup is built.
        actionDelegate.onHeaderOpenMenu();

        PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
        menu.inflate(R.menu.menu_overview_header);

        MenuItem dupItem = menu.getMenu().findItem(R.id.duplicate);
        MenuItem delItem = menu.getMenu().findItem(R.id.delete);
        MenuItem dateItem = menu.getMenu().findItem(R.id.change_date);

        // Duplicate and delete stay visible but are disabled. Change date is shown or hidden per
        // row, not per header.
        dupItem.setEnabled(data.headerCanAdd(rowIdx, idx));
        delItem.setEnabled(data.headerCanDelete(rowIdx, idx));
        dateItem.setVisible(data.headerCanChangeDate(rowIdx));

        menu.setOnMenuItemClickListener((MenuItem item) -> {
            if (item.getItemId() == R.id.duplicate) {
                actionDelegate.onHeaderDuplicate(anchorRowIdx, rowIdx, idx);
            } else if (item.getItemId() == R.id.delete) {
                actionDelegate.onHeaderDelete(rowIdx, idx);
            } else if (item.getItemId() == R.id.change_date) {
                // Only the header index is passed on for a date change, not the row.
                actionDelegate.onHeaderChangeDate(idx);
            }
            return false;
        });
        menu.show();
    }

}
