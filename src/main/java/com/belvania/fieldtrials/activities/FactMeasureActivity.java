package com.belvania.fieldtrials.activities;

import android.app.Activity;
import android.content.Intent;

import app.measurement.items.MeasurementItem;
import app.models.BrameTorModel;
import app.models.FactMeasurementModel;

import com.belvania.fieldtrials.activities.base.BaseActivity;

/**
 * Base of the screens that enter one measurement value of the measurement form (signature,
 * picture, geo). The form's widget puts the fact and the measurement into the start intent with
 * {@link #putFactIntentExtras}; the screen hands the value back with {@link #finishWithResult},
 * and the form (MeasurementFragment.handleIntentResult) writes it to the fact it names.
 */
public abstract class FactMeasureActivity extends BaseActivity {

    /** The fact id the value belongs to. */
    public static final String EXTRA_FACT_ID = "fact_ephemeral_id";
    /** The measurement (BrameTorModel id) the value belongs to. */
    public static final String EXTRA_MEASUREMENT_ID = "mm_id";
    /** The measurement's type name (MeasurementType2). */
    public static final String EXTRA_MEASUREMENT_TYPE = "mm_type";
    /** The stored raw value the screen opens with; absent when the fact has none. */
    public static final String EXTRA_INITIAL_VALUE = "initial_value";
    /** The raw value entered. */
    public static final String EXTRA_RESULT = "result";

    /**
     * Names the fact and the measurement in the intent, with the value the fact holds for it.
     * A widget that is not bound yet passes nulls; then nothing is put.
     */
    public static void putFactIntentExtras(Intent intent, MeasurementItem item, BrameTorModel measurement) {
        if (item == null || measurement == null) {
            return;
        }
        intent.putExtra(EXTRA_FACT_ID, item.getFact().getId());
        intent.putExtra(EXTRA_MEASUREMENT_ID, measurement.getId());
        intent.putExtra(EXTRA_MEASUREMENT_TYPE, measurement.getType().name());
        for (FactMeasurementModel value : item.getFact().getMeasurements()) {
            if (value.getBrameTorId() == measurement.getId() && value.getValue() != null) {
                intent.putExtra(EXTRA_INITIAL_VALUE, value.getValue().getValue());
                break;
            }
        }
    }

    /** The raw value to hand back; null keeps the screen open without a result. */
    abstract String computeResultValue();

    /** Hands the value back to the form with the fact and measurement it came for. */
    void finishWithResult() {
        String value = computeResultValue();
        if (value == null) {
            return;
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_FACT_ID, getIntent().getStringExtra(EXTRA_FACT_ID));
        data.putExtra(EXTRA_MEASUREMENT_ID, getIntent().getIntExtra(EXTRA_MEASUREMENT_ID, 0));
        data.putExtra(EXTRA_RESULT, value);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
