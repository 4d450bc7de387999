/*
 * Searchable list of observation units driven by a MeasurementFilterModel. Every edit of the
 * search field sends the whole query to the FilterChangeListener. bind writes the model's term
 * back into the field and hands the model to the inner adapter, which shows getTermMatchCount
 * rows, one UnitSelectorView each. Picking a unit in a row reports that row's position and the
 * selected id through onRangeChanged. The listener is read when each event fires, so it can be set
 * or replaced after binding.
 */
package com.belvania.fieldtrials.overview.filters.components;

import app.messages.android.FilterViewHolder;
import app.trial.MeasurementFilterModel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;

public class ObservationsUnitsView extends LinearLayout {
    @Nullable private FilterChangeListener listener;
    private final RecyclerView recyclerView;
    private final EditText searchField;

    public ObservationsUnitsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Takes the parent's full width and height.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(params);
        View.inflate(context, R.layout.view_observations_units_filter, this);

        searchField = findViewById(R.id.edit_observations_search);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // This runs for every edit, including setText calls from bind, so each keystroke
                // gives one query callback with no debounce.
                notifyQueryChanged(s);
            }
        });

        recyclerView = findViewById(R.id.recycler_view);
        searchField.setHint(R.string.view_all_observation_units);

        recyclerView.setAdapter(new UnitsAdapter());
        LinearLayoutManager manager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(manager);
        DividerItemDecoration divider = new DividerItemDecoration(recyclerView.getContext(), manager.getOrientation());
        Drawable drawable = ContextCompat.getDrawable(recyclerView.getContext(), R.drawable.divider_trial_item_decorator);
        if (drawable != null) {
            divider.setDrawable(drawable);
        }
        recyclerView.addItemDecoration(divider);
    }

    public void setListener(@Nullable FilterChangeListener listener) {
        this.listener = listener;
    }

    void notifyQueryChanged(CharSequence s) {
        if (listener == null) return;
        listener.onQueryChanged(s.toString());
    }

    public void bind(MeasurementFilterModel item) {
        String query = item.getMeasureTerm();
        // setText would fire the watcher again and reset the cursor. Comparing first means a term
        // that already matches the field, such as one echoed back from the user's own typing,
        // causes no extra query callback.
        if (!query.equals(searchField.getText().toString())) {
            searchField.setText(query);
        }
        // The cast matches the UnitsAdapter installed in the constructor.
        UnitsAdapter adapter = (UnitsAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setItem(item);
        }
    }

    private class UnitsAdapter extends RecyclerView.Adapter {
        private MeasurementFilterModel item;

        @NonNull
        @Override
        public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new FilterViewHolder(new UnitSelectorView(parent.getContext(), null));
        }

        public void bindUnit(@NonNull FilterViewHolder holder, int position) {
            UnitSelectorView view = (UnitSelectorView) holder.itemView;
            view.bind(item, position);
            // The position is captured in the lambda, so a row reports the position it was last
            // bound at. Rebinding the holder replaces the callback.
            view.setOnUnitSelected(id -> notifyUnitSelected(position, id));
        }

        private void notifyUnitSelected(int position, Integer id) {
            if (listener == null) return;
            listener.onRangeChanged(position, id);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindUnit((FilterViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // With no bound model the list is empty; otherwise it holds one row per unit matching
            // the current term.
            return item == null ? 0 : item.getTermMatchCount();
        }

        void setItem(MeasurementFilterModel item) {
            this.item = item;
            // Every bind redraws all visible rows, which also refreshes their captured positions
            // and callbacks.
            notifyDataSetChanged();
        }
    }
}
