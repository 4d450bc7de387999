/*
 * Date filter row: pressing the button hands the stored selected date to a DateFilterController.
 * Any date the controller reports back goes to the single DateListener, and the clear toggle sends
 * null. The selected date is stored through setSelectedDate, which only updates the toggle and
 * never notifies the listener. It must therefore be set before the button is pressed, or the
 * controller receives null.
 */
package com.belvania.fieldtrials.overview.filters.components;

import kotlinx.datetime.LocalDate;

import app.messages.android.DateConverter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;

import com.belvania.fieldtrials.R;

import java.util.Date;

import observation.DateFilterController;

public class FilterDateView extends LinearLayout {
    private final AppCompatButton button;
    private final ToggleView toggleView;
    private final DateFilterController picker;
    private DateListener listener;
    private LocalDate selectedDate;

    public FilterDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        View.inflate(context, R.layout.view_date_filter, this);

        button = findViewById(R.id.btn_view_all);
        button.setOnClickListener(this::onButtonClicked);

        toggleView = findViewById(R.id.view_toggle);
        button.setText(R.string.value_select);
        toggleView.setChecked(true);
        toggleView.setListener(this::onClearClicked);

        // The controller gets this view and a callback, and each date it reports is passed
        // straight to the listener.
        picker = new DateFilterController(this, (value) -> onDateSelected(value));
    }

    private void onButtonClicked(View v) {
        submitSelectedDate();
    }

    private void onClearClicked(View view) {
        if (listener != null) {
            listener.onDateChanged(null);
        }
    }

    private void onDateSelected(Date date) {
        if (listener != null) {
            listener.onDateChanged(date);
        }
    }

    public void setListener(DateListener listener) {
        this.listener = listener;
    }

    void submitSelectedDate() {
        // A null selected date is passed on as null rather than converted.
        Date datetime = selectedDate == null ? null : DateConverter.toDate(selectedDate);
        picker.setDate(datetime);
    }

    public void setSelectedDate(LocalDate date) {
        this.selectedDate = date;
        if (date == null) {
            toggleView.setVisibility(GONE);
        } else {
            toggleView.setVisibility(VISIBLE);
            toggleView.setTitle(date.toString());
        }
    }
}
