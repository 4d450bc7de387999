package app.location.ui;

import app.presenter.ActionListener;

import app.trial.FormViewModel;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.router.ScreenRouter;

import java.lang.ref.WeakReference;

import F2.a_2;

import app.presenter.PresenterHelper;

import Qe.v_2;

/**
 * Presenter for the map screen. It edits the same model as the form that opened it.
 */
public class SiteLocationMapPresenter implements ActionListener {
    private FormViewModel model;
    private ScreenRouter router;
    private WeakReference<SiteLocationMapView> viewRef = new WeakReference<>(null);

    public SiteLocationMapPresenter(ScreenRouter screenRouter, FormViewModel formViewModel) {
        this.router = screenRouter;
        this.model = formViewModel;
        // If the model lacks either coordinate, it is seeded with the router's current location
        // when one is available. Existing coordinates are kept.
        v_2 value = formViewModel.getCoordinatesFlow().getValue();
        if (value == null || value.a() == null || value.b() == null) {
            GeoJSONPoint currentLocation = screenRouter.getCurrentLocation();
            if (currentLocation != null) {
                LatLng mapLatLng = currentLocation.toMapLatLng();
                if (mapLatLng != null) {
                    formViewModel.setCoordinates(mapLatLng.latitude, mapLatLng.longitude);
                }
            }
        }
    }

    private void refreshView() {
        SiteLocationMapView siteLocationMapView = this.viewRef.get();
        if (siteLocationMapView != null) {
            siteLocationMapView.scheduleRender(this.model);
        }
    }

    @Override
    public void onResume() {
        PresenterHelper.onResume(this);
    }

    @Override
    public void subscribe(a_2 consumer) {
        // The map view goes to the consumer only while the view is alive. Otherwise the consumer
        // is never called.
        SiteLocationMapView siteLocationMapView = this.viewRef.get();
        if (siteLocationMapView != null) {
            siteLocationMapView.reportPosition(consumer);
        }
    }

    @Override
    public void navigate(ScreenRouter screenRouter, String str, Bundle bundle, Bundle bundle2, Runnable runnable) {
        PresenterHelper.navigate(this, screenRouter, str, bundle, bundle2, runnable);
    }

    @Override
    public void saveState(Bundle bundle) {
        PresenterHelper.saveState(this, bundle);
    }

    @Override
    public void onDetach() {
        PresenterHelper.onDetach(this);
    }

    @Override
    public View createView(Context context) {
        // The reference is set before refreshing, so the first render gets scheduled.
        SiteLocationMapView siteLocationMapView = new SiteLocationMapView(context, null);
        this.viewRef = new WeakReference<>(siteLocationMapView);
        siteLocationMapView.setPresenter(this);
        refreshView();
        return siteLocationMapView;
    }

    @Override
    public void checkEnabled(boolean z, a_2 consumer) {
        PresenterHelper.checkEnabled(this, z, consumer);
    }

    void openSettings() {
        this.router.goBack();
    }

    /**
     * Writes the tapped point into the shared model and redraws the map.
     */
    void setSelectedPoint(double d, double d2) {
        this.model.setCoordinates(d, d2);
        refreshView();
    }
}
