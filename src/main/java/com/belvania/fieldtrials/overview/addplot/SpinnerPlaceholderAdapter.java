package com.belvania.fieldtrials.overview.addplot;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

/**
 * Spinner entries with a "Select ..." placeholder at position 0, followed by the options. Option
 * index i is shown at position i + 1.
 */
class SpinnerPlaceholderAdapter extends ArrayAdapter<String> {

    SpinnerPlaceholderAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    void setOptions(String placeholder, List<String> options) {
        setNotifyOnChange(false);
        clear();
        add(placeholder);
        addAll(options);
        notifyDataSetChanged();
    }

    /**
     * A null option selects the placeholder.
     */
    void selectOption(Spinner spinner, Integer option) {
        spinner.setSelection(option == null ? 0 : option + 1);
    }

    int positionToOptionIndex(int position) {
        return position - 1;
    }
}
