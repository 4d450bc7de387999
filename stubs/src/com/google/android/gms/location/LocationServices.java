// Stand-in for Play services' fused location (com.google.android.gms.location.LocationServices,
// play-services-location), not the real library: the real client talks to the Google Play services
// app, which a Robolectric host does not have. This client reads the device's GPS through Android's
// LocationManager (which Robolectric plays: ShadowLocationManager). Only the members the app calls:
// the last location, location availability, and location updates on a looper.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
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

/**
 * Hands out a FusedLocationProviderClient built as a dynamic proxy that answers only a few calls,
 * matched by method name and argument count, from the GPS provider of Android's LocationManager;
 * any other call throws UnsupportedOperationException, where the library's client serves it
 * through Google Play services.
 */
public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return getFusedLocationProviderClient((Context) activity);
    }

    @SuppressLint("MissingPermission")
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        LocationManager manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        Map<LocationCallback, LocationListener> listeners = new HashMap<>();
        return (FusedLocationProviderClient) Proxy.newProxyInstance(
                FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class},
                (proxy, method, args) -> {
                    int count = args == null ? 0 : args.length;
                    switch (method.getName() + "/" + count) {
                        case "getLastLocation/0":
                            return Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                        case "getLocationAvailability/0":
                            // Nothing the app reads from it; the task only tells the fix can be asked for.
                            return Tasks.forResult(null);
                        case "requestLocationUpdates/3":
                            if (args[0] instanceof LocationRequest && args[1] instanceof LocationCallback && args[2] instanceof Looper) {
                                LocationCallback callback = (LocationCallback) args[1];
                                LocationListener listener = location ->
                                        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                                listeners.put(callback, listener);
                                // Only the request's interval is passed on; its priority and
                                // minimum update distance are ignored, unlike in the library.
                                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                        ((LocationRequest) args[0]).getIntervalMillis(), 0f, listener, (Looper) args[2]);
                                return Tasks.forResult(null);
                            }
                            break;
                        case "removeLocationUpdates/1":
                            if (args[0] instanceof LocationCallback) {
                                LocationListener listener = listeners.remove(args[0]);
                                if (listener != null) {
                                    manager.removeUpdates(listener);
                                }
                                return Tasks.forResult(null);
                            }
                            break;
                        case "equals/1":
                            return proxy == args[0];
                        case "hashCode/0":
                            return System.identityHashCode(proxy);
                        case "toString/0":
                            return "FusedLocationProviderClient (stand-in on LocationManager)";
                        default:
                            break;
                    }
                    throw new UnsupportedOperationException("stand-in fused location: " + method.getName());
                });
    }
}
