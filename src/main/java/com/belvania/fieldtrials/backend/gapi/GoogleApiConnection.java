/*
 * Tracks the device location through the fused location provider and publishes each fix to the
 * rest of the app. A lifecycle owner drives onStart and onStop, while setLocationTrackingEnabled
 * acts as a gate, since updates start only once tracking is enabled. The cached fix lives in
 * static fields, so every instance and reader sees the latest one. Each new fix, whether from the
 * one-off last-location lookup or from the periodic callback, goes through onLocationChanged,
 * which stamps it and sends a local broadcast that listeners use as a cue to call getLastLocation.
 */
package com.belvania.fieldtrials.backend.gapi;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;

import java.util.Date;

public class GoogleApiConnection implements DefaultLifecycleObserver {
    public static final String ON_LOCATION_CHANGED = "on_location_changed";

    /**
     * Static and volatile so a fix stored by one instance is visible to readers on other threads
     * and in other instances; validAt records when the fix was received here, not when it was
     * measured.
     */
    private static volatile Location lastLocation;
    private static volatile Date validAt;

    private final Context appContext;
    private final FusedLocationProviderClient fusedLocationClient;
    /**
     * Kept as one field so removeLocationUpdates unregisters the same callback object that
     * requestLocationUpdates registered.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            onLocationChanged(locationResult.getLastLocation());
        }
    };

    /**
     * Starts false, so onStart alone requests nothing until tracking has been enabled.
     */
    private boolean locationTrackingEnabled;

    public GoogleApiConnection(AppCompatActivity activity) {
        appContext = activity.getApplicationContext();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
    }

    private void onLocationChanged(Location location) {
        lastLocation = location;
        validAt = new Date();
        // The intent carries no payload; receivers read the fix through getLastLocation.
        Intent intent = new Intent(ON_LOCATION_CHANGED);
        LocalBroadcastManager.getInstance(appContext)
                .sendBroadcast(intent);
    }

    private com.google.android.gms.location.LocationRequest createLocationRequest() {
        // Requests high-accuracy updates about every 2000 ms, with a minimum spacing of 1000 ms
        // between deliveries.
        return new com.google.android.gms.location.LocationRequest.Builder(
                LocationRequest.PRIORITY_HIGH_ACCURACY, 2000)
                .setMinUpdateIntervalMillis(1000).build();
    }

    private void startLocationUpdates() {
        if (!locationTrackingEnabled) {
            return;
        }
        if (fusedLocationClient != null) {
            // Seeds the cache with the provider's last known fix once the availability check
            // succeeds, so readers get a value before the first periodic update arrives.
            fusedLocationClient.getLocationAvailability()
                    .addOnSuccessListener(locationAvailability -> fusedLocationClient
                            .getLastLocation()
                            .addOnSuccessListener(this::onLocationChanged));

            // Periodic results are delivered on the main looper.
            fusedLocationClient.requestLocationUpdates(createLocationRequest(), locationCallback,
                    Looper.getMainLooper());
        }
    }

    private void stopLocationUpdates() {
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    public void setLocationTrackingEnabled(boolean enabled) {
        // A repeated call with the same value is ignored, so updates are not requested twice or
        // removed twice.
        if (locationTrackingEnabled == enabled) {
            return;
        }
        locationTrackingEnabled = enabled;
        if (enabled) {
            startLocationUpdates();
        } else {
            stopLocationUpdates();
        }
    }

    public GeoJSONPoint getLastLocation() {
        return GeoJSONPoint.fromLocation(lastLocation, validAt);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        startLocationUpdates();
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        stopLocationUpdates();
    }
}
