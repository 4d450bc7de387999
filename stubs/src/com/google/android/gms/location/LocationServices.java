// Stand-in for LocationServices of Play services' location library (com.google.android.gms:play-services-location),
// not the real class: the served library's fused provider talks to the Google Play services app, which a Robolectric
// host does not have, so no fix ever comes. This one hands out a FusedLocationProviderClient over the platform's
// LocationManager (GPS provider), which Robolectric's location shadows drive. The library's own types
// (FusedLocationProviderClient, LocationRequest, LocationCallback, LocationResult) stay the served ones.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class LocationServices {

    private LocationServices() {
    }

    /**
     * Only the calls the app makes (backend/gapi/GoogleApiConnection): getLocationAvailability, getLastLocation,
     * requestLocationUpdates(request, callback, looper) and removeLocationUpdates(callback).
     */
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        LocationManager manager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        Map<Object, LocationListener> listeners = new HashMap<>();
        return (FusedLocationProviderClient) Proxy.newProxyInstance(LocationServices.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    try {
                        return answer(manager, listeners, proxy, method.getName(), args);
                    } catch (SecurityException e) {
                        // Without a location permission the call fails, as the real client's task does.
                        return Tasks.forException(e);
                    }
                });
    }

    private static Object answer(LocationManager manager, Map<Object, LocationListener> listeners, Object proxy,
                                 String name, Object[] args) {
        switch (name) {
            case "getLocationAvailability":
                return Tasks.forResult(null);
            case "getLastLocation":
                return Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            case "requestLocationUpdates":
                LocationRequest request = (LocationRequest) args[0];
                LocationCallback callback = (LocationCallback) args[1];
                LocationListener listener = (Location location) ->
                        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                listeners.put(callback, listener);
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getIntervalMillis(), 0f,
                        listener, (Looper) args[2]);
                return Tasks.forResult(null);
            case "removeLocationUpdates":
                LocationListener removed = listeners.remove(args[0]);
                if (removed != null) {
                    manager.removeUpdates(removed);
                }
                return Tasks.forResult(null);
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "FusedLocationProviderClient stand-in";
            default:
                throw new UnsupportedOperationException(name);
        }
    }
}
