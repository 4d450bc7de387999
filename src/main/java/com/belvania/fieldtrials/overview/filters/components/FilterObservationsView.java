/*
 * Observation unit filter block: a toggle list of options built from a MeasurementFilterModel,
 * plus a view-all button. Toggling an item passes its index to the listener, and the button asks
 * the listener to show more. Expanding the list flips the model's hide-zero flag and rebuilds the
 * options from the same model. bind must run before the expand control is used, because it
 * installs the expand callback that the toggle list runs.
 */
package com.belvania.fieldtrials.overview.filters.components;

import app.trial.MeasurementFilterModel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.belvania.fieldtrials.R;

public class FilterObservationsView extends LinearLayout {
    @Nullable private ObservationFilterListener listener;
    private final ToggleListView toggleList;

    public FilterObservationsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        View.inflate(context, R.layout.view_observations_filter, this);
        AppCompatButton button = findViewById(R.id.btn_view_all);
        button.setOnClickListener(this::onButtonClicked);

        toggleList = findViewById(R.id.view_toggle_list);
        button.setText(R.string.view_all_observation_units);
        toggleList.setOnToggle(index ->  onUnitToggled(index));
    }

    private void onButtonClicked(View view) {
        notifyMoreClicked();
    }

    private void onItemExpanded(@NonNull MeasurementFilterModel model) {
        model.toggleHideZero();
        updateToggleList(model);
    }

    private void onUnitToggled(int index) {
        if (listener != null) {
            listener.onItemToggled(index);
        }
    }

    private void updateToggleList(@NonNull MeasurementFilterModel model) {
        // A null title hides the toggle list's heading, and each call replaces the list's data as
        // a whole.
        toggleList.bind(null, model.createVisitOptions());
    }

    public void setListener(@Nullable ObservationFilterListener listener) {
        this.listener = listener;
    }

    void notifyMoreClicked() {
        if (listener != null) {
            listener.onShowMore();
        }
    }

    public void bind(@NonNull MeasurementFilterModel model) {
        // The lambda captures this model, so later expansions keep acting on it until bind is
        // called with another one.
        toggleList.setOnExpand(() -> onItemExpanded(model));
        updateToggleList(model);
    }
}
