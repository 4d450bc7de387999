/*
 * Drives the map picker screen over the same FormViewModel the form uses, so a point chosen here
 * is what the form shows when it renders again. The constructor seeds the model with the router's
 * current location when no full coordinate pair is set yet. Each picked point is written to the
 * model and then rendered through the weakly held view.
 */
package app.location.ui;

import screens.ActionListener;

import app.trial.FormViewModel;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.router.ScreenRouter;

import java.lang.ref.WeakReference;

import androidx.core.util.Consumer;

import kotlin.Pair;

public class SiteLocationMapPresenter implements ActionListener {
    private FormViewModel model;
    private ScreenRouter router;
    /**
     * Held weakly so the presenter does not keep a discarded view alive. With no view, refreshView
     * and forEachMapView do nothing.
     */
    private WeakReference<SiteLocationMapView> viewRef = new WeakReference<>(null);

    public SiteLocationMapPresenter(ScreenRouter screenRouter, FormViewModel formViewModel) {
        this.router = screenRouter;
        this.model = formViewModel;
        Pair coordinates = formViewModel.getCoordinatesFlow().getValue();
        // Seeding is skipped when both parts are already set. If the router has no location, or it
        // converts to no LatLng, the coordinates stay unset.
        if (coordinates == null || coordinates.getFirst() == null || coordinates.getSecond() == null) {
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
    public void resume() {
        ActionListener.super.resume();
    }

    @Override
    public void forEachMapView(Consumer consumer) {
        SiteLocationMapView siteLocationMapView = this.viewRef.get();
        if (siteLocationMapView != null) {
            siteLocationMapView.reportPosition(consumer);
        }
    }

    @Override
    public void restoreScreen(ScreenRouter router, String name, Bundle args, Bundle state, Runnable done) {
        ActionListener.super.restoreScreen(router, name, args, state, done);
    }

    @Override
    public void saveState(Bundle outState) {
        ActionListener.super.saveState(outState);
    }

    @Override
    public void pause() {
        ActionListener.super.pause();
    }

    @Override
    public View createView(Context context) {
        // The new view replaces the weak reference and gets its first render before it is
        // returned.
        SiteLocationMapView siteLocationMapView = new SiteLocationMapView(context, null);
        this.viewRef = new WeakReference<>(siteLocationMapView);
        siteLocationMapView.setPresenter(this);
        refreshView();
        return siteLocationMapView;
    }

    @Override
    public void close(boolean confirmPending, Consumer consumer) {
        ActionListener.super.close(confirmPending, consumer);
    }

    void openSettings() {
        this.router.goBack();
    }

    /**
     * Called from map taps and pin drops. The model is updated before the redraw, so the marker
     * moves to the new point.
     */
    void setSelectedPoint(double latitude, double longitude) {
        this.model.setCoordinates(latitude, longitude);
        refreshView();
    }
}
