/*
 * Hosts a MapView and hands out its GoogleMap once the map is ready. Each initMap call numbers its
 * request, so only the newest getMapAsync callback stores the map, sets it up and fires
 * onMapReady. Saved state wraps the host view's own state and the map view's state in one Bundle.
 * Restoring unwraps that Bundle and starts the map again from the saved map state.
 */
package com.belvania.fieldtrials.views.widgets;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.belvania.fieldtrials.router.RouterActivity;
import com.belvania.fieldtrials.utils.OnReady;
import com.belvania.fieldtrials.utils.UnitUtils;
import com.belvania.fieldtrials.utils.ViewUtils;

public class MapWrapper {
    public static final int DEFAULT_ZOOM = 18;

    public final MapView mapView;
    public final OnReady onMapReady = new OnReady();
    public GoogleMap map;

    private int mapReadyCounter = 0;

    public MapWrapper(MapView mapView) {
        this.mapView = mapView;
        initMap(null);
    }

    /**
     * Puts the host view's state under "viewState" and the map view's state under "mapViewState";
     * onRestoreInstanceState reads the same two keys.
     */
    public Parcelable onSaveInstanceState(Parcelable parcelable){
        Bundle bundle = new Bundle();
        bundle.putParcelable("viewState", parcelable);
        Bundle mapState = new Bundle();
        mapView.onSaveInstanceState(mapState);
        bundle.putBundle("mapViewState", mapState);
        return bundle;
    }

    /**
     * Anything that is not a Bundle is passed back unchanged, and the map is not restarted.
     */
    public Parcelable onRestoreInstanceState(Parcelable parcelable){
        if(parcelable instanceof Bundle) {
            Bundle bundle = (Bundle)parcelable;
            parcelable = bundle.getParcelable("viewState");
            initMap(bundle.getBundle("mapViewState"));
        }

        return parcelable;
    }

    private void initMap(Bundle mapState) {
        // make sure only the latest map request gets initialized when it's ready
        final int readyIndex = ++mapReadyCounter;

        // initialize the MapView
        mapView.onCreate(mapState);
        // resume the MapView
        mapView.onResume();
        // Example: the constructor makes request 1 and a restore makes request 2; if request 1's
        // callback arrives afterwards, 1 != 2 and it returns without touching the map.
        mapView.getMapAsync(map -> {
            // check if this is the most recent onMapReady call
            if (readyIndex != mapReadyCounter) {
                return;
            }

            onMapReady(map);
        });
    }

    private void onMapReady(GoogleMap map){
        this.map = map;

        RouterActivity activity = (RouterActivity) ViewUtils.getActivity(mapView);
        if(activity != null){
            // Either the fine or the coarse location permission is enough to show the user's
            // location and its button.
            if(ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                map.setMyLocationEnabled(true);
                map.getUiSettings().setMyLocationButtonEnabled(true);

                //adjust position of the 'my location' button
                map.setPadding(0, (int) UnitUtils.dpToPx(40), 0, 0);
            }
        }

        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        // Fires only after the map field is set and configured, so listeners can use the map
        // directly.
        onMapReady.ready();
    }
}
