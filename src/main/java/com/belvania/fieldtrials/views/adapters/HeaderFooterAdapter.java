/*
 * A RecyclerArrayAdapter that places fixed header views before the items and footer views after
 * them, all in one adapter position space. Each header and footer gets its own view type encoding
 * its index, so onCreateViewHolder can wrap the stored view itself instead of inflating, while
 * every item shares type 0 and goes through createView and createHolder. Item positions are offset
 * by the header count when binding and when notifying inserts and removals.
 */
package com.belvania.fieldtrials.views.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public abstract class HeaderFooterAdapter<ItemType> extends RecyclerArrayAdapter<ItemType, RecyclerArrayAdapter.ViewHolder> {

    private static final int TYPE_ITEM = 0;
    /**
     * Header types fall in 1000 to 1999 and footer types start at 2000; isHeaderType and
     * isFooterType rely on these bounds to tell the two kinds apart.
     */
    private static final int TYPE_HEADER = 1000;
    private static final int TYPE_FOOTER = 2000;

    protected final List<View> headers = new ArrayList<>();
    protected final List<View> footers = new ArrayList<>();

    public HeaderFooterAdapter(Activity context, List<ItemType> items, int itemLayoutRes) {
        super(context, items, itemLayoutRes, false);
    }

    public HeaderFooterAdapter(Activity context, int viewLayoutRes) {
        this(context, new ArrayList<>(), viewLayoutRes);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (isHeaderType(viewType)) {
            int position = headerTypeToPosition(viewType);
            View header = headers.get(position);
            return new ViewHolder(header);
        } else if (isFooterType(viewType)) {
            int position = footerTypeToPosition(viewType);
            View footer = footers.get(position);
            return new ViewHolder(footer);
        } else {
            return createHolder(createView(parent, viewType), viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (isHeader(position) || isFooter(position)) {
            return;
        }
        // Converts the adapter position to an index in items; with two headers, position 2 binds
        // the first item.
        position -= headers.size();
        populateView(holder, items.get(position), payloads);
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeader(position)) {
            return position + TYPE_HEADER;
        } else if (isFooter(position)) {
            // With two headers, three items and one footer, positions 0 and 1 give types 1000 and
            // 1001, positions 2 to 4 give 0, and position 5 gives 5 - 2 - 3 + 2000 = 2000.
            return position - headers.size() - items.size() + TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return headers.size() + items.size() + footers.size();
    }

    @Override
    public void insertItem(int position, ItemType item) {
        items.add(position, item);
        super.notifyItemInserted(headers.size() + position);
    }

    @Override
    public void removeItem(int position) {
        items.remove(position);
        super.notifyItemRemoved(headers.size() + position);
    }

    public void addHeader(View view) {
        headers.add(view);
        // The new header is the last one, so its list index is also its adapter position.
        notifyItemInserted(headers.indexOf(view));
    }

    public void addFooter(View view) {
        footers.add(view);
        int index = footers.indexOf(view);
        notifyItemInserted(headers.size() + items.size() + index);
    }

    private int headerTypeToPosition(int viewType) {
        if (!isHeaderType(viewType)) {
            throw new IllegalArgumentException("not a header type");
        }

        return viewType - TYPE_HEADER;
    }

    private int footerTypeToPosition(int viewType) {
        if (!isFooterType(viewType)) {
            throw new IllegalArgumentException("not a footer type");
        }

        return viewType - TYPE_FOOTER;
    }

    private boolean isHeader(int position) {
        return position < headers.size();
    }

    private boolean isFooter(int position) {
        return (position >= headers.size() + items.size() && position < getItemCount());
    }

    private boolean isFooterType(int viewType) {
        return viewType >= TYPE_FOOTER;
    }

    private boolean isHeaderType(int viewType) {
        return viewType >= TYPE_HEADER && viewType < TYPE_FOOTER;
    }

}
