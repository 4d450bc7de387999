/*
 * Hosts a Google MapView wrapped by a MapViewController and reports picked points to a
 * SiteLocationMapPresenter. Map work goes through the controller's readyState, so listener setup
 * and each render wait until the map is ready. A render clears the map and redraws the chosen
 * point and the hint sites from the FormViewModel. Instance state passes through the controller,
 * so the map's own state is saved with the view's.
 */
package app.location.ui;

import androidx.core.util.Consumer;

import app.chart.SiteNameAndLocationModel;

import app.trial.FormViewModel;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.belvania.fieldtrials.R;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.belvania.fieldtrials.views.widgets.MapViewController;

import kotlin.Pair;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Map screen that shows the chosen point and the model's hint sites. Tapping the map or dragging
 * the pin sets the point.
 */
public class SiteLocationMapView extends FrameLayout {
    SiteLocationMapPresenter presenter;
    private final MapViewController mapWrapper;

    public SiteLocationMapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        View.inflate(context, R.layout.view_select_site_location, this);
        // A fixed id is set because Android saves and restores view instance state only for views
        // that have an id.
        setId(R.id.select_site_location_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.site_location);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(view -> onBackClicked(view));
        this.mapWrapper = new MapViewController((MapView) findViewById(R.id.map_view));
        // The tap and drag listeners are registered only once the map is ready.
        this.mapWrapper.readyState.run(() -> requestMapLocation());
        // Saving only navigates back; the point is already in the model from the last tap or drag.
        findViewById(R.id.save).setOnClickListener(view -> onLocateClicked(view));
    }

    private void onBackClicked(View view) {
        this.presenter.openSettings();
    }

    /**
     * Ignores taps that arrive while no presenter is attached.
     */
    private void onMapTapped(LatLng latLng) {
        SiteLocationMapPresenter siteLocationMapPresenter = this.presenter;
        if (siteLocationMapPresenter != null) {
            siteLocationMapPresenter.setSelectedPoint(latLng.latitude, latLng.longitude);
        }
    }

    private void requestMapLocation() {
        this.mapWrapper.map.setOnMapClickListener(latLng -> onMapTapped(latLng));
        // Dropping the dragged pin sets the point, as a tap does.
        this.mapWrapper.map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
            }

            @Override
            public void onMarkerDrag(Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                onMapTapped(marker.getPosition());
            }
        });
    }

    private void onLocateClicked(View view) {
        this.presenter.openSettings();
    }

    /**
     * Every render starts from a cleared map, so repeated renders redraw the pin and the hints
     * rather than piling up markers.
     */
    private void renderMap(FormViewModel formViewModel) {
        this.mapWrapper.map.clear();
        Pair coordinates = formViewModel.getCoordinatesFlow().getValue();
        Double longitude = null;
        Double latitude = coordinates != null ? (Double) coordinates.getFirst() : null;
        if (coordinates != null) {
            longitude = (Double) coordinates.getSecond();
        }
        // The camera jumps to the point at zoom 18, and only this marker is draggable. With a
        // missing latitude or longitude, no pin is drawn and the camera does not move.
        if (!(latitude == null || longitude == null)) {
            LatLng latLng = new LatLng(latitude, longitude);
            this.mapWrapper.map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18.0f));
            this.mapWrapper.map.addMarker(new MarkerOptions().position(latLng).draggable(true));
        }
        // Hint sites are drawn as fixed grey pins titled with the site name, so they can be seen
        // but not moved.
        for (SiteNameAndLocationModel siteNameAndLocationModel : formViewModel.getHints()) {
            LatLng hintLatLng = new LatLng(siteNameAndLocationModel.getLatitude(), siteNameAndLocationModel.getLongitude());
            if (hintLatLng != null) {
                this.mapWrapper.map.addMarker(new MarkerOptions().position(hintLatLng).draggable(false).title(siteNameAndLocationModel.getName()).icon(BitmapDescriptorFactory.fromResource(R.drawable.gray_map_pin)));
            }
        }
    }

    void setPresenter(SiteLocationMapPresenter siteLocationMapPresenter) {
        this.presenter = siteLocationMapPresenter;
    }

    /**
     * Hands the wrapped MapView to the consumer.
     */
    void reportPosition(Consumer consumer) {
        consumer.accept(this.mapWrapper.mapView);
    }

    /**
     * Runs the render through readyState, the same gate used for listener setup, so rendering
     * waits for the map.
     */
    void scheduleRender(FormViewModel formViewModel) {
        this.mapWrapper.readyState.run(() -> renderMap(formViewModel));
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcelable) {
        // The controller unwraps its map state from the parcel before the rest goes to the
        // FrameLayout; this must mirror onSaveInstanceState.
        super.onRestoreInstanceState(this.mapWrapper.restoreState(parcelable));
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return this.mapWrapper.saveState(super.onSaveInstanceState());
    }
}
