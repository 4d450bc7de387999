/*
 * Shows a map for choosing a site's position, with a draggable marker for the site being created
 * and gray, fixed, titled pins for the other sites. Map taps and the end of a marker drag send the
 * new coordinates to the attached presenter, which stores them and calls update(), so every move
 * redraws the whole map. Both the back arrow and the save button call presenter.onDone(), so
 * attach() must be called before the user can press them. Map state is saved and restored through
 * the MapWrapper around the frame layout's own state.
 */
package com.belvania.fieldtrials.createsite;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Consumer;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.createsite.model.NamedSite;
import com.belvania.fieldtrials.utils.LatLngUtils;
import com.belvania.fieldtrials.views.widgets.MapWrapper;

public class SelectSiteLocationView extends FrameLayout {

    private MapWrapper mapWrapper;
    SelectSiteLocationPresenter presenter;

    public SelectSiteLocationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.view_select_site_location, this);

        // A fixed id lets the framework save and restore this view's state when it is recreated.
        setId(R.id.select_site_location_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.site_location);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(view -> {
            presenter.onDone();
        });


        mapWrapper = new MapWrapper(findViewById(R.id.map_view));
        // The click and drag listeners are installed once the map is ready. Clicks and drags that
        // arrive before a presenter is attached are ignored.
        mapWrapper.onMapReady.run(() -> {
            mapWrapper.map.setOnMapClickListener(latLng -> {

                // Reads the field into a local once, so the null check and the call use the same
                // presenter.
                SelectSiteLocationPresenter presenter = this.presenter;
                if(presenter != null) {
                    presenter.onLocation(latLng.latitude, latLng.longitude);
                }
            });
            mapWrapper.map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {
                }

                @Override
                public void onMarkerDrag(Marker marker) {
                }

                // Only the end of a drag is reported; other-site pins are added with
                // draggable(false), so the marker dragged here is the site's own one.
                @Override
                public void onMarkerDragEnd(Marker marker) {
                    SelectSiteLocationPresenter presenter = SelectSiteLocationView.this.presenter;
                    if(presenter != null) {
                        LatLng position = marker.getPosition();
                        presenter.onLocation(position.latitude, position.longitude);
                    }
                }
            });
        });

        findViewById(R.id.save).setOnClickListener(view -> {
            presenter.onDone();
        });
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The map's state is wrapped around the parent's, and restore unwraps it in the opposite
        // order before handing the rest to the parent.
        return mapWrapper.onSaveInstanceState(super.onSaveInstanceState());
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(mapWrapper.onRestoreInstanceState(state));
    }

    void attach(SelectSiteLocationPresenter presenter) {
        this.presenter = presenter;
    }

    void update(CreateSiteData data) {
        // Drawing waits on the map like the listeners do, so an update requested before the map is
        // ready is applied once it is.
        mapWrapper.onMapReady.run(()-> {

            // Clearing removes every marker, including the previous site marker, so each call
            // rebuilds the full set rather than moving markers.
            mapWrapper.map.clear();

            Double lat = data.getLat();
            Double lng = data.getLng();
            // With no site coordinates the camera is left where it was and only the other sites
            // are drawn.
            if(lat != null && lng != null) {

                LatLng latLng = LatLngUtils.Companion.createLatLng(lat, lng);

                // The camera jumps to zoom 18 on the chosen point on every update, including after
                // a tap or drag.
                mapWrapper.map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18.0f));

                MarkerOptions options = new MarkerOptions()
                        .position(latLng)
                        .draggable(true);


                mapWrapper.map.addMarker(options);


            }

            // Other sites missing either coordinate are skipped.
            for(NamedSite other : data.getOtherSites()) {
                Double otherLat = other.getLat();
                Double otherLng = other.getLng();
                if(otherLat != null && otherLng != null) {

                    LatLng latLng = LatLngUtils.Companion.createLatLng(otherLat, otherLng);
                    MarkerOptions options = new MarkerOptions()
                            .position(latLng)
                            .draggable(false)
                            .title(other.getName())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.gray_map_pin));

                    mapWrapper.map.addMarker(options);
                }
            }

        });
    }

    void dispatchToMapViews(Consumer<MapView> cb) {
        // Passes the single wrapped MapView to the callback.
        cb.accept(mapWrapper.mapView);
    }

}
