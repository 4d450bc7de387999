/*
 * A RecyclerView adapter over a list of items that inflates one layout resource and leaves holder
 * creation and binding to subclasses through createHolder and populateView. It can toggle an
 * optional empty view: a data observer registered at construction rechecks the item count after
 * full changes, insertions and removals. Binding without payloads is routed into the payload
 * overload with an empty list, so subclasses override only that one path.
 */
package com.belvania.fieldtrials.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class RecyclerArrayAdapter<ItemType, HolderType extends RecyclerArrayAdapter.ViewHolder> extends RecyclerView.Adapter<HolderType> {

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

    }

    protected final Context context;
    protected final List<ItemType> items;
    protected final int viewLayoutRes;
    protected final LayoutInflater inflater;

    private View emptyView;

    public RecyclerArrayAdapter(Context context, List<ItemType> items, int viewLayoutRes, boolean stableIds) {
        this.context = context;
        // The given list is kept, not copied, so setItems, insertItem and removeItem change the
        // caller's list too.
        this.items = items;
        this.viewLayoutRes = viewLayoutRes;
        this.inflater = LayoutInflater.from(context);
        setHasStableIds(stableIds);
        init();
    }

    public RecyclerArrayAdapter(Context context, int viewLayoutRes) {
        this(context, new ArrayList<>(), viewLayoutRes, false);
    }

    public RecyclerArrayAdapter(Context context, int viewLayoutRes, boolean stableIds) {
        this(context, new ArrayList<>(), viewLayoutRes, stableIds);
    }

    private void init() {
        // Only count-changing events are observed; item range changes and moves leave the count as
        // it is and so need no recheck.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                checkEmpty();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                checkEmpty();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                checkEmpty();
            }
        });
    }

    @NonNull
    @Override
    public HolderType onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(createView(parent, viewType), viewType);
    }

    @Override
    public final void onBindViewHolder(@NonNull HolderType holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(@NonNull HolderType holder, int position, @NonNull List<Object> payloads) {
        populateView(holder, items.get(position), payloads);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void checkEmpty() {
        // Uses getItemCount, so a subclass that adds headers or footers to the count keeps the
        // empty view hidden while those exist, even with no items.
        if (emptyView != null && getItemCount() == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
        } else if (emptyView != null) {
            this.emptyView.setVisibility(View.GONE);
        }
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        checkEmpty();
    }

    public void setItems(Collection<ItemType> items) {
        // Clears and refills the held list in place because the field is final; a null collection
        // empties the adapter.
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void insertItem(int position, ItemType item) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    public ItemType getItem(int position) {
        return items.get(position);
    }

    public List<ItemType> getItems() {
        // A read-only view backed by the live list, so later changes show through it.
        return Collections.unmodifiableList(items);
    }

    protected View inflate(int layoutRes, ViewGroup container) {
        return inflater.inflate(layoutRes, container, false);
    }

    protected View createView(@NonNull ViewGroup parent, int viewType) {
        // The default ignores viewType and always inflates viewLayoutRes without attaching it to
        // the parent.
        return inflate(viewLayoutRes, parent);
    }

    protected abstract HolderType createHolder(View view, int viewType);

    protected abstract void populateView(HolderType holder, ItemType item, List<Object> payloads);

}
