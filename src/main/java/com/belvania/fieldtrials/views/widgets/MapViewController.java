/*
 * Drives a MapView by hand: it creates and resumes the view, waits for the GoogleMap, configures
 * it and then marks readyState ready. Each initialisation gets a new request id, so when
 * restoreState initialises again with saved map state, a map still arriving from the earlier call
 * is dropped. saveState and restoreState pair up through a Bundle that holds the host view's own
 * state beside the map's.
 */
package com.belvania.fieldtrials.views.widgets;

import com.belvania.fieldtrials.utils.OnReady;
import com.belvania.fieldtrials.utils.UnitUtils;
import com.belvania.fieldtrials.utils.ViewUtils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.MapView;
import com.belvania.fieldtrials.router.BaseRouterActivity;

import com.google.android.gms.maps.GoogleMap;

public class MapViewController {
  public final MapView mapView;
  public final OnReady readyState = new OnReady();

  public GoogleMap map;

  /**
   * Bumped by every initMap; only the callback carrying the latest value configures the map.
   */
  private int requestId = 0;

  public MapViewController(MapView mapView) {
    this.mapView = mapView;

    initMap(null);
  }

  private void initMap(Bundle bundle) {
    final int requestId = ++this.requestId;

    mapView.onCreate(bundle);
    mapView.onResume();
    mapView.getMapAsync(map -> MapViewController.this.onMapLoaded(requestId, map));
  }

  private void onMapLoaded(int requestId, GoogleMap map) {
    // ignore maps delivered for an earlier initialisation
    if (requestId != this.requestId) return;

    configureMap(map);
  }

  private void configureMap(GoogleMap map) {
    this.map = map;

    BaseRouterActivity activity = (BaseRouterActivity) ViewUtils.getActivity(mapView);
    // Location features are switched on only when the hosting activity is found and either fine or
    // coarse location permission is granted; without them the map is still configured and marked
    // ready.
    if (
      activity != null &&
      (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
      ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    ) {
      map.setMyLocationEnabled(true);
      map.getUiSettings().setMyLocationButtonEnabled(true);

      map.setPadding(0, (int)UnitUtils.dpToPx(40), 0, 0);
    }

    map.setMapType(4);

    readyState.ready();
  }

  public Parcelable restoreState(Parcelable state) {
    if (state instanceof Bundle) {
      Bundle bundle = (Bundle) state;
      Parcelable parcelable = bundle.getParcelable("viewState");

      initMap(bundle.getBundle("mapViewState"));

      return parcelable;
    } else {
      // A state that is not a Bundle is returned unchanged and the map stays as first initialised.
      return state;
    }
  }

  public Parcelable saveState(Parcelable viewState) {
    Bundle bundle = new Bundle();

    bundle.putParcelable("viewState", viewState);

    Bundle mapBundle = new Bundle();
    mapView.onSaveInstanceState(mapBundle);
    bundle.putBundle("mapViewState", mapBundle);

    return bundle;
  }
}
