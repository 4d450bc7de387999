/*
 * Backs the site-location picker screen: it seeds the shared CreateSiteData with the router's
 * current location when no coordinates are set, builds the view, and redraws it whenever a new
 * point is chosen. The view reports taps and marker drags through onLocation, and leaving through
 * onDone, which hands control back to the router. The view is held only weakly, so calls that
 * arrive after it is gone do nothing.
 */
package com.belvania.fieldtrials.createsite;

import android.content.Context;
import android.view.View;

import androidx.core.util.Consumer;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.router.Router;
import com.belvania.fieldtrials.router.RouterPresenter;

import java.lang.ref.WeakReference;

public class SelectSiteLocationPresenter implements RouterPresenter {

    public final static String NAME = "SELECT_SITE_LOCATION";

    private CreateSiteData data;
    private Router router;
    private WeakReference<SelectSiteLocationView> view = new WeakReference<>(null);

    public SelectSiteLocationPresenter(Router router, CreateSiteData data) {
        this.router = router;
        this.data = data;


        // Fills in a starting point only when either coordinate is missing; a location already
        // chosen is kept, and if the router has no fix or it has no map position the data stays
        // empty.
        if(data.getLat() == null || data.getLng() == null) {
            GeoJSONPoint point = router.currentLocation();
            if(point != null) {
                LatLng latLng = point.toMapLatLng();
                if(latLng != null) {
                    data.setLocation(latLng.latitude, latLng.longitude);
                }
            }
        }

    }

    @Override
    public View openView(Context context) {
        SelectSiteLocationView view = new SelectSiteLocationView(context, null);
        this.view = new WeakReference<>(view);
        view.attach(this);
        // The view must be referenced and attached before present(), or update() would not reach
        // the new view.
        present();
        return view;
    }

    @Override
    public void dispatchToMapViews(Consumer<MapView> cb) {
        SelectSiteLocationView view = this.view.get();
        if(view != null) {
            view.dispatchToMapViews(cb);
        }
    }

    private void present() {
        SelectSiteLocationView view = this.view.get();
        if(view != null) {
            view.update(data);
        }
    }

    void onDone() {
        router.back();
    }

    /**
     * Each new point overwrites both coordinates and triggers a full redraw of the markers.
     */
    void onLocation(double lat, double lng) {
        data.setLocation(lat, lng);
        present();
    }
}
