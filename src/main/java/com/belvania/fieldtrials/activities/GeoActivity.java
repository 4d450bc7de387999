package com.belvania.fieldtrials.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.models.FactMeasurementValue;
import app.models.LocationMeasurementValue;
import app.models.MeasurementType2;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;

import java.util.Collections;
import java.util.Locale;

/**
 * Records the device's GPS location as the value of a location or geo measurement of the
 * measurement form (GeoWidget, LocationWidget; request code 4). It shows the latitude and
 * longitude while the fix comes in; Save hands the point back as the measurement's GeoJSON value
 * (a geo value of this one point has no area).
 */
public class GeoActivity extends FactMeasureActivity {

    private static final long REFRESH_MILLIS = 1000;

    private TextView latitudeText;
    private TextView longitudeText;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            showLocation();
            handler.postDelayed(this, REFRESH_MILLIS);
        }
    };

    @Override
    protected void configure(@NonNull ActivityConfig config) {
        config.layoutId = R.layout.activity_geo;
        config.displayHomeAsUp = true;
        // Turns the GPS tracking on.
        config.hostsRouter = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        latitudeText = findViewById(R.id.latitude_text);
        longitudeText = findViewById(R.id.tooltip_longitude);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refresh);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.save, Menu.NONE, R.string.save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.save) {
            finishWithResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showLocation() {
        GeoJSONPoint point = getLocationTracker().getLastLocation();
        if (point == null || point.coordinates == null || point.coordinates.size() < 2) {
            latitudeText.setText(R.string.geo_waiting_for_location);
            longitudeText.setText("");
            return;
        }
        // GeoJSON holds [longitude, latitude, altitude].
        latitudeText.setText(getString(R.string.geo_latitude, String.format(Locale.US, "%.6f", point.coordinates.get(1))));
        longitudeText.setText(getString(R.string.geo_longitude, String.format(Locale.US, "%.6f", point.coordinates.get(0))));
    }

    /** The point as the measurement's value; null (no result) while there is no fix. */
    @Override
    String computeResultValue() {
        GeoJSONPoint point = getLocationTracker().getLastLocation();
        if (point == null || point.coordinates == null || point.coordinates.size() < 2) {
            showErrorMessage(R.string.geo_waiting_for_location);
            return null;
        }
        LocationMeasurementValue location = new LocationMeasurementValue(point.coordinates.get(1),
                point.coordinates.get(0), point.coordinates.size() > 2 ? point.coordinates.get(2) : null);
        String type = getIntent().getStringExtra(EXTRA_MEASUREMENT_TYPE);
        if (MeasurementType2.GEO.name().equals(type)) {
            return new FactMeasurementValue.GeoValueModel(Collections.singletonList(location),
                    point.horizontal_accuracy, point.vertical_accuracy, 0.0).getValue();
        }
        return new FactMeasurementValue.LocationValueModel(location, point.horizontal_accuracy,
                point.vertical_accuracy).getValue();
    }
}
