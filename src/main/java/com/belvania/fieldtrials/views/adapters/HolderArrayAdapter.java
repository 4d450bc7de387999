/*
 * A ListView-style ArrayAdapter that inflates one layout per row and keeps a subclass-made holder
 * in the row view's tag, so recycled rows reuse their holder instead of building a new one.
 * Subclasses supply createHolder and populateView; getView calls both, in that order, for a new
 * row and only populateView for a recycled one.
 */
package com.belvania.fieldtrials.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class HolderArrayAdapter<ItemType, HolderType extends HolderArrayAdapter.ViewHolder> extends ArrayAdapter<ItemType> {

    public static class ViewHolder {

        public ViewHolder(View view) {
        }

    }

    protected final Context context;

    private final LayoutInflater inflater;
    private final int viewLayoutRes;


    public HolderArrayAdapter(Context context, List<ItemType> items, int viewLayoutRes) {
        // Resource id 0 is passed because getView is overridden and inflates viewLayoutRes itself.
        super(context, 0, items);
        this.context = context;
        this.viewLayoutRes = viewLayoutRes;
        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public HolderArrayAdapter(Context context, int viewLayoutRes) {
        this(context, new ArrayList<>(), viewLayoutRes);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View view, @NonNull ViewGroup container) {
        HolderType holder;
        if (view == null) {
            view = createView(container);
            holder = createHolder(view);
            view.setTag(holder);
        } else {
            //noinspection unchecked
            holder = (HolderType) view.getTag();
        }
        populateView(holder, getItem(position));
        return view;
    }

    public void setItems(Collection<ItemType> items) {
        // Turning off automatic notification keeps clear and addAll from each firing a change; the
        // single notifyDataSetChanged in finally fires once even if adding throws, and
        // ArrayAdapter turns automatic notification back on there. A null collection leaves the
        // adapter empty.
        setNotifyOnChange(false);
        try {
            clear();
            if (items != null) {
                addAll(items);
            }
        } finally {
            notifyDataSetChanged();
        }
    }

    public List<ItemType> getItems() {
        List<ItemType> list = new ArrayList<>(getCount());
        for (int i = 0; i < getCount(); i++) {
            list.add(getItem(i));
        }
        return list;
    }

    protected View createView(@NonNull ViewGroup container) {
        return inflater.inflate(viewLayoutRes, container, false);
    }

    protected abstract HolderType createHolder(View view);

    protected abstract void populateView(HolderType holder, ItemType item);

}
