/*
 * Row for a location measurement that opens GeoActivity on tap with request code 4, the same code
 * GeoWidget uses.
 */
package com.belvania.fieldtrials.views.widgets.measurement;

import app.models.FactMeasurementValue;

import android.app.Activity;
import android.content.Context;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.activities.GeoActivity;

public class LocationWidget extends BaseMeasurementWidget {
    public LocationWidget(Context context) {
        super(context);
    }

    @Override
    int getRequestCode() {
        return 4;
    }

    @Override
    String formatValue(FactMeasurementValue value) {
        return formatLocation((FactMeasurementValue.LocationValueModel) value);
    }

    @Override
    Class<? extends Activity> getActivityClass() {
        return GeoActivity.class;
    }

    String formatLocation(FactMeasurementValue.LocationValueModel value) {
        // Ignores the value: any bound location shows the missing text, and only a null value
        // shows not-set instead.
        return getContext().getString(R.string.fact_value_missing);
    }
}
