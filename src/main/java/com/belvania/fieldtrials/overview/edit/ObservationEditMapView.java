/*
 * Shows a measurement's coordinates on a Google map as draggable markers, joined into a filled
 * polygon when there are two or more, and turns map taps, marker drags and info-window clicks into
 * presenter calls. bind stores the editor and asks the map controller's readyState to run draw
 * once the map is available. draw rebuilds every marker, so a marker's position in the markers
 * list equals its coordinate index, which is the index passed back to the presenter.
 * infoWindowMarker records an open delete bubble so that the next map tap closes it instead of
 * adding a point. Each presenter call is skipped while no presenter is set.
 */
package com.belvania.fieldtrials.overview.edit;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.backend.db.models.GeoJSONShape;
import app.picture.MeasurementEditor;
import app.valdalor.FieldView;
import app.valdalor.ObservationEditPresenter;
import com.belvania.fieldtrials.utils.ViewUtils;
import com.belvania.fieldtrials.views.widgets.MapViewController;

import java.util.ArrayList;
import java.util.List;

public class ObservationEditMapView extends LinearLayout implements FieldView, GoogleMap.OnMarkerDragListener, GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowCloseListener {

    private final MapViewController mapWrapper;
    private final MapView mapView;
    private final TextView area;
    private final TextView tooltip;
    private final Button addCurrentLocation;
    private final ImageButton showHelp;
    private final TextView hint;
    private final AppBarView appBar;
    private MeasurementEditor edit;
    /**
     * Filled by draw in the same order as the editor's coordinates, so indexOf on a marker gives
     * the coordinate index the presenter expects.
     */
    private final List<Marker> markers = new ArrayList<>();
    private ObservationEditPresenter presenter;
    /**
     * Set when getInfoWindow builds the delete bubble and cleared in onInfoWindowClose; non-null
     * means a bubble is showing.
     */
    private Marker infoWindowMarker = null;

    public ObservationEditMapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // -1 is MATCH_PARENT, so the view fills its parent in both directions.
        setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        setOrientation(LinearLayout.VERTICAL);
        inflate(context, R.layout.view_observation_edit_map, this);

        appBar = findViewById(R.id.app_bar);
        // On wide screens the app bar is hidden, and navigation-back is then reachable only
        // through the presenter elsewhere.
        appBar.setVisibility(ViewUtils.isWideScreen(context) ? GONE : VISIBLE);

        mapView = findViewById(R.id.map_view);
        showHelp = findViewById(R.id.show_help);
        area = findViewById(R.id.area);
        tooltip = findViewById(R.id.tooltip);
        hint = findViewById(R.id.hint);

        addCurrentLocation = findViewById(R.id.add_current_location);
        findViewById(R.id.next).setOnClickListener(v -> onNext());
        addCurrentLocation.setOnClickListener(v -> onAddCurrentLocation());
        appBar.setNavigationListener(() -> {
            if (presenter != null) {
                presenter.onBackPressed();
            }
        });

        mapWrapper = new MapViewController(mapView);
        // Listener setup needs mapWrapper.map, so it is deferred through readyState until the
        // controller has the map.
        mapWrapper.readyState.run(() -> {
            // A tap on empty map goes to addPoint, which either closes an open bubble or sends the
            // tapped position to the presenter.
            mapWrapper.map.setOnMapClickListener(this::addPoint);
            mapWrapper.map.setOnMarkerDragListener(this);
            mapWrapper.map.setInfoWindowAdapter(this);
            mapWrapper.map.setOnInfoWindowCloseListener(this);
            mapWrapper.map.setOnInfoWindowClickListener(this);
        });
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Map state is wrapped around the superclass state here and unwrapped in the reverse order
        // on restore.
        return mapWrapper.saveState(super.onSaveInstanceState());
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(mapWrapper.restoreState(state));
    }

    @Override
    public AppBarView getAppBar() {
        return appBar;
    }

    @Override
    public void setCallback(ObservationEditPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void bind(MeasurementEditor edit) {
        this.edit = edit;
        // Location fields, or shapes with no points yet, show "add your position"; a shape that
        // already has points shows "add point".
        int addLabel = edit.isLocation() || edit.getShape().coords().isEmpty() ? R.string.add_your_position : R.string.add_point;
        addCurrentLocation.setText(addLabel);
        hint.setText(edit.getLabel());
        // draw needs the map, so it is queued on readyState rather than called directly.
        mapWrapper.readyState.run(this::draw);
    }

    @Override
    public void showPoint(@Nullable GeoJSONPoint location) {
        mapWrapper.readyState.run(() -> {
            // Before the first bind there is nothing to frame, so the call does nothing.
            if (edit == null) return;

            List<LatLng> coords = edit.getShape().coords();

            // With no coordinates the camera centres on the given location at zoom 18, with one it
            // centres on that point, and with more it fits all of them.
            if (coords.isEmpty()) {
                if (location == null) return;
                LatLng centerPoint = location.toMapLatLng();
                if (centerPoint == null) return;

                mapWrapper.map.moveCamera(CameraUpdateFactory.newLatLngZoom(centerPoint, 18.0F));
            } else if (coords.size() == 1) {
                mapWrapper.map.moveCamera(CameraUpdateFactory.newLatLngZoom(coords.get(0), 18.0F));
            } else {
                LatLngBounds.Builder builder = LatLngBounds.builder();
                for (LatLng coord : coords) {
                    builder.include(coord);
                }

                // The full display size is used as the bounds viewport, not the size of this view.
                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;
                // Padding is 12% of the screen width, e.g. a 1080 px wide display gives 129 px on
                // each side.
                int padding = (int) (width * 0.12);

                mapWrapper.map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, padding));
            }
        });
    }

    @Override
    public void useMap(@NonNull Consumer cb) {
        cb.accept(mapView);
    }

    private void onAddCurrentLocation() {
        if (presenter != null) {
            presenter.addCurrentLocation();
        }
    }

    @Override
    public ImageButton getActionButton() {
        return showHelp;
    }

    private void draw() {
        // draw can be reached before bind or before the map exists; either case leaves the map
        // untouched.
        if (mapWrapper.map == null || edit == null) return;
        Context context = getContext();

        // Clearing both the map and the list keeps old markers from lingering and keeps list
        // indices aligned with the current coordinates.
        mapWrapper.map.clear();
        markers.clear();

        GeoJSONShape shapeValue = edit.getShape();
        List<LatLng> coords = shapeValue.coords();

        // A polygon is drawn only for two or more points; the first point is added again at the
        // end to close the ring.
        if (coords.size() > 1) {
            PolygonOptions options = new PolygonOptions();
            options.addAll(coords);
            options.add(coords.get(0));
            options.strokeColor(ContextCompat.getColor(context, R.color.map_polygon_stroke));
            options.fillColor(ContextCompat.getColor(context, R.color.map_polygon_fill));
            options.strokeWidth(3);

            mapWrapper.map.addPolygon(options);
        }

        for (LatLng coord : coords) {
            MarkerOptions options = new MarkerOptions();
            options.position(coord);
            options.draggable(true);
            // The Marker returned by addMarker is kept so drags and clicks can be mapped back to a
            // coordinate index.
            markers.add(mapWrapper.map.addMarker(options));
        }

        // Location fields show the formatted point; other shapes show the editor's area followed
        // by its unit.
        if (edit.isLocation()) {
            area.setText(shapeValue.formattedPoint());
        } else {
            area.setText(getContext().getString(R.string.area_value, edit.getArea(), edit.getUnit()));
        }

        String tooltipLabel;
        if (coords.isEmpty() || edit.isLocation()) {
            tooltipLabel = context.getString(R.string.map_tooltip_add_marker);
        } else {
            tooltipLabel = context.getString(R.string.map_tooltip_draw_shape);
        }
        tooltip.setText(tooltipLabel);
    }

    private void addPoint(LatLng point) {
        // While a delete bubble is open, a map tap only closes it and does not add a point.
        if (infoWindowMarker != null) {
            infoWindowMarker.hideInfoWindow();
            return;
        }

        if (presenter != null) {
            presenter.setPosition(point.latitude, point.longitude);
        }
    }

    private void onNext() {
        if (presenter != null) {
            presenter.focusNext();
        }
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        if (presenter != null) {
            // indexOf yields -1 for a marker that is not in the current list.
            int index = markers.indexOf(marker);
            LatLng position = marker.getPosition();
            presenter.setCoordinate(index, position.latitude, position.longitude);
        }
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // The delete-button layout replaces the whole info window and the marker is remembered as
        // the one with an open bubble; returning null lets the map fall back to getInfoContents.
        if (edit != null) {
            infoWindowMarker = marker;
            return LayoutInflater.from(getContext()).inflate(R.layout.map_delete_location_button, this, false);
        }

        return null;
    }

    @Override
    public ImageButton getSecondaryButton() {
        return null;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        if (presenter != null) {
            // Tapping the bubble removes the coordinate at the marker's index in the current list.
            presenter.removeCoordinate(markers.indexOf(marker));
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (edit != null) {
            marker.showInfoWindow();
        }

        // Returning false keeps the map's default marker-click handling in addition to opening the
        // bubble.
        return false;
    }

    @Override
    public void onInfoWindowClose(Marker marker) {
        // Clearing the field lets the next map tap add a point again.
        infoWindowMarker = null;
    }
}
