/*
 * Wraps a GeoJSONGeometry in a GeoJSON Feature. A single point or a polygon can be built from
 * LatLng lists, read back, formatted, measured in square meters and round-tripped through JSON.
 * setCoords picks Point or Polygon from the number of points, and coords() reads them back. area()
 * runs a spherical approximation over what coords() returns. Positions are stored longitude first,
 * and loc swaps them into LatLng order.
 */
package com.belvania.fieldtrials.backend.db.models;

import com.belvania.fieldtrials.utils.JSONUtils;
import com.belvania.fieldtrials.utils.LogUtils;

import app.models.LocationMeasurementValue;

import android.text.TextUtils;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.android.gms.maps.model.LatLng;

import java.util.Objects;

import java.util.Arrays;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GeoJSONShape {
    private static final String TAG = "GeoJSONShape";

    public String type = "Feature";

    public GeoJSONGeometry geometry = new GeoJSONGeometry();

    public GeoJSONShape() {

    }

    /**
     * Each measurement becomes a LatLng, so one value yields a Point and two or more yield a
     * single-ring Polygon.
     */
    public GeoJSONShape(List<LocationMeasurementValue> points) {
        this();
        setCoords(Lists.newArrayList(Iterables.transform(points, lmv -> new LatLng(lmv.getLatitude(), lmv.getLongitude()))));
    }

    public GeoJSONShape(LocationMeasurementValue point) {
        this();
        setCoords(Collections.singletonList(new LatLng(point.getLatitude(), point.getLongitude())));
    }

    private static double degToRad(double deg) {
        return deg * Math.PI / 180;
    }

    public static GeoJSONShape fromMap(Map<String, Object> map) {
        if (null == map) {
            return null;
        }
        return JSONUtils.mapper.convertValue(map, GeoJSONShape.class);
    }

    /**
     * Reads a GeoJSON position as [longitude, latitude], so [13.4, 52.5] becomes LatLng(52.5,
     * 13.4); any third entry is ignored.
     */
    private static LatLng loc(List<Number> c) {
        return new LatLng(c.get(1).doubleValue(), c.get(0).doubleValue());
    }

    public static GeoJSONShape parse(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return JSONUtils.mapper.readValue(json, GeoJSONShape.class);
        } catch (IOException e) {
            LogUtils.e(TAG, "error parsing geojson", e);
        }
        return null;
    }

    public double area() {
        return area(coords());
    }

    /**
     * Only the outer ring of a polygon is read; other types, or a geometry without coordinates,
     * give an empty list.
     */
    public List<LatLng> coords() {
        List<LatLng> coords = new ArrayList<>();
        if ("Point".equals(geometry.type) && geometry.getPointCoordinates() != null) {
            return Arrays.asList(loc(geometry.getPointCoordinates()));
        } else if ("Polygon".equals(geometry.type) && geometry.getPolygonCoordinates() != null) {
            return Lists.newArrayList(Iterables.transform(geometry.getPolygonCoordinates().get(0), GeoJSONShape::loc));
        }

        return coords;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GeoJSONShape)) return false;
        GeoJSONShape that = (GeoJSONShape) o;
        return Objects.equals(type, that.type) &&
                Objects.equals(geometry, that.geometry);
    }

    public String formattedPoint() {
        List<Number> p = geometry.getPointCoordinates();
        // Only a two-entry point is formatted, latitude first with three decimals in the default
        // locale; anything else returns an empty string.
        if (p != null && p.size() == 2) {
            return String.format(Locale.getDefault(), "%.3f  %.3f", p.get(1).doubleValue(), p.get(0).doubleValue());
        }
        return "";
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, geometry);
    }

    public void setCoords(List<LatLng> coords) {
        if (coords.size() == 1) {
            LatLng c = coords.get(0);
            geometry.type = "Point";
            geometry.coordinates = Arrays.asList(c.longitude, c.latitude);
        } else if (coords.size() > 1) {

            // The ring keeps the caller's point order and count.
            Iterable<List<Number>> points = Iterables.transform(coords, c -> Arrays.asList(c.longitude, c.latitude));
            List<List<List<Number>>> poly = new ArrayList<>();
            poly.add(Lists.newArrayList(points));
            geometry.type = "Polygon";
            geometry.coordinates = poly;
        } else {
            // Zero points leave a Point with null coordinates, which coords() then reads back as
            // an empty list.
            geometry.type = "Point";
            geometry.coordinates = null;
        }
    }

    @Override
    public String toString() {
        try {
            return JSONUtils.mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LogUtils.e(TAG, "error serializing geojson", e);
        }
        return null;
    }

    public static double area(List<LatLng> mPoints) {
        double area = 0;
        // Fewer than three points enclose no area, so single points and two-point lines return 0.
        if (mPoints.size() < 3) return 0;
        for (int i = 0; i < mPoints.size(); i++) {
            LatLng p1 = i > 0 ? mPoints.get(i - 1) : mPoints.get(mPoints.size() - 1);
            LatLng p2 = mPoints.get(i);

            // Each edge adds its longitude span in radians times a latitude term; at i == 0 the
            // last point is paired with the first so the ring closes.
            area += degToRad(p2.longitude - p1.longitude) * (2 + Math.sin(degToRad(p1.latitude)) + Math.sin(degToRad(p2.latitude)));
        }
        // Scaling by the squared equatorial radius in meters gives square meters, and the max with
        // its negation drops the sign that the winding direction produces.
        area = area * 6378137.0 * 6378137.0 / 2.0;
        return Math.max(area, -area);
    }
}
