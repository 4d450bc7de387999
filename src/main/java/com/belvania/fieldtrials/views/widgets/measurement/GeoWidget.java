/*
 * Row for an area measurement that opens GeoActivity on tap and shows the bound value's area, or
 * the missing text when there is none.
 */
package com.belvania.fieldtrials.views.widgets.measurement;

import app.models.FactMeasurementValue;

import android.app.Activity;
import android.content.Context;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.activities.GeoActivity;

public class GeoWidget extends BaseMeasurementWidget {
    public GeoWidget(Context context) {
        super(context);
    }

    @Override
    int getRequestCode() {
        return 4;
    }

    @Override
    String formatValue(FactMeasurementValue value) {
        return formatGeo((FactMeasurementValue.GeoValueModel) value);
    }

    @Override
    Class<? extends Activity> getActivityClass() {
        return GeoActivity.class;
    }

    String formatGeo(FactMeasurementValue.GeoValueModel value) {
        double area = value.getArea();
        // Zero or a negative area counts as missing; a positive area such as 12.5 is passed to the
        // area format string.
        if (area > 0) {
            return getContext().getString(R.string.fact_value_area, area);
        } else {
            return getContext().getString(R.string.fact_value_missing);
        }
    }
}
