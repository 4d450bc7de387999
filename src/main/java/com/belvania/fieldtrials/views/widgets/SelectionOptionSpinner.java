/*
 * A spinner over DropDownSelectionItem entries that refills itself through setItems and reports
 * user changes to a single public listener. setItems detaches the selection callback and turns off
 * listenerEnabled while it clears, refills and selects, so its own changes are not reported; it
 * then reinstalls the callback and re-enables it. The adapter draws row 0 in the disabled colour
 * and every other row in the option colour, using each item's name as its text.
 */
package com.belvania.fieldtrials.views.widgets;

import com.belvania.fieldtrials.R;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;

import com.google.common.collect.Iterables;


import app.chart.DropDownSelectionItem;

import java.util.List;
import java.util.Objects;

public class SelectionOptionSpinner extends AppCompatSpinner {

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int oldSelection, int newSelection);
    }

    /**
     * Passed as the old selection in each change callback; it starts at 0 and is written only from
     * outside this class.
     */
    public int lastSelection = 0;

    private ArrayAdapter adapter;
    private boolean listenerEnabled = false;
    public OnSelectionChangedListener listener;

    public SelectionOptionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupAdapter();
    }

    public void setupAdapter() {
        adapter = new ArrayAdapter<DropDownSelectionItem>(getContext(), android.R.layout.simple_spinner_item) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return styleView(super.getDropDownView(position, convertView, parent), position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return styleView(super.getView(position, convertView, parent), position);
            }

            private View styleView(View view, int position) {
                if (position == 0) {
                    ((TextView)view).setTextColor(ContextCompat.getColor(getContext(), R.color.form_disabled));
                } else {
                    ((TextView)view).setTextColor(ContextCompat.getColor(getContext(), R.color.form_option_text));
                }

                DropDownSelectionItem item = getItem(position);
                // The item's name replaces the toString text the ArrayAdapter put into the view.
                if (item != null) ((TextView)view).setText(item.getName());

                return view;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        setAdapter(adapter);
    }

    /**
     * Every element must be a DropDownSelectionItem, or the id lookup below fails with a
     * ClassCastException.
     */
    public void setItems(List items, String selectedId) {
        listenerEnabled = false;
        setOnItemSelectedListener(null);

        adapter.clear();
        adapter.addAll(items);

        int selectedIndex = Iterables.indexOf(items, (item) -> {
            return Objects.equals(((DropDownSelectionItem) item).getId(), selectedId);
        });
        // With ids a, b and c, a selectedId of b gives index 1; an id that is not found gives -1,
        // which is clamped here to row 0. Objects.equals lets a null selectedId match an item
        // whose id is null.
        selectedIndex = Math.max(0, selectedIndex);
        // Passing false skips the selection animation.
        setSelection(selectedIndex, false);

        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int newSelection, long id) {
                if (listener != null && listenerEnabled)
                    listener.onSelectionChanged(lastSelection, newSelection);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        listenerEnabled = true;
    }
}
