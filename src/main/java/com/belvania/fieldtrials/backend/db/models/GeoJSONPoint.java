/*
 * Represents one GeoJSON Point with accuracies and a fix time. It is built from an Android
 * Location, from loose parts, from a map or from a JSON string, and converts back into a chart
 * model, a map LatLng or JSON. Coordinates follow GeoJSON order, longitude then latitude with an
 * optional altitude third, so every conversion out swaps the first two entries. Parsing and
 * serialization both use the shared JSONUtils mapper.
 */
package com.belvania.fieldtrials.backend.db.models;

import app.chart.FactLocationModel;

import kotlinx.datetime.Instant;

import com.belvania.fieldtrials.utils.JSONUtils;
import com.belvania.fieldtrials.utils.LogUtils;

import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.android.gms.maps.model.LatLng;

import java.util.Objects;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GeoJSONPoint {
	private static final String TAG = "GeoJSONPoint";

	public String type;
    public List<Double> coordinates;
	public Double horizontal_accuracy;
	public Double vertical_accuracy;
	/**
	 * Written and read as UTC text with milliseconds and a trailing literal Z.
	 */
	@JsonFormat(
			shape = JsonFormat.Shape.STRING,
			pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
			timezone = "UTC")
	public Date valid_at;


	/**
	 * Returns null for a null location; otherwise forwards the fix's fields to fromParts, so the
	 * result follows its coordinate order.
	 */
	public static GeoJSONPoint fromLocation(Location loc, Date validAt) {
		if (null == loc) {
			return null;
		}
		// Note that vertical accuracy is only available on API level >= 26
		Double vertAccuracy = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
				Double.valueOf(loc.getVerticalAccuracyMeters()) : null;
		// Altitude is passed only when the fix has one, so points built here carry
		// two coordinates when the fix has no altitude.
		return fromParts(loc.getLatitude(), loc.getLongitude(),
				loc.hasAltitude() ? Double.valueOf(loc.getAltitude()) : null,
				Double.valueOf(loc.getAccuracy()), vertAccuracy, validAt);
	}

	/**
	 * Lets Jackson convert an already-parsed map, such as a nested JSON object, without a string
	 * round trip; the class annotation makes it ignore unknown keys.
	 */
	public static GeoJSONPoint fromMap(Map<String, Object> map) {
		if (null == map) {
			return null;
		}
		return JSONUtils.mapper.convertValue(map, GeoJSONPoint.class);
	}

	public static GeoJSONPoint fromParts(Double latitude, Double longitude,
	                                     Double altitude,
	                                     Double horizontalAccuracyMeters,
	                                     Double verticalAccuracyMeters,
	                                     Date validAt) {
		// A missing latitude or longitude yields no point at all, while missing accuracies or time
		// stay null on the result.
		if (latitude == null || longitude == null) {
			return null;
		}
		GeoJSONPoint point = new GeoJSONPoint();
		point.type = "Point";
		if (altitude == null) {
			// Longitude comes first, so latitude 52.5 and longitude 13.4 give [13.4, 52.5].
			point.coordinates = Arrays.asList(longitude, latitude);
		} else {
			point.coordinates = Arrays.asList(longitude, latitude, altitude);
		}
		point.horizontal_accuracy = horizontalAccuracyMeters;
		point.vertical_accuracy = verticalAccuracyMeters;
		point.valid_at = validAt;
		return point;
	}

	public static GeoJSONPoint parse(String json) {
		// Null or empty input returns null without touching the mapper, and malformed JSON is
		// logged and also returns null.
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			return JSONUtils.mapper.readValue(json, GeoJSONPoint.class);
		} catch (IOException e) {
			LogUtils.e(TAG, "error parsing location", e);
		}
		return null;
	}

	public GeoJSONPoint() {
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		GeoJSONPoint that = (GeoJSONPoint) o;
		return Objects.equals(type, that.type) &&
				Objects.equals(coordinates, that.coordinates) &&
				Objects.equals(horizontal_accuracy, that.horizontal_accuracy) &&
				Objects.equals(vertical_accuracy, that.vertical_accuracy) &&
				Objects.equals(valid_at, that.valid_at);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, coordinates, horizontal_accuracy, vertical_accuracy, valid_at);
	}

	/**
	 * Swaps back to latitude-first order and treats a third coordinate as altitude; expects at
	 * least two coordinates and a non-null valid_at.
	 */
	public FactLocationModel toFactLocationModel() {
		return new FactLocationModel(
				this.coordinates.get(1),
				this.coordinates.get(0),
				this.coordinates.size() > 2 ? this.coordinates.get(2) : null,
				this.horizontal_accuracy,
				this.vertical_accuracy,
				Instant.Companion.fromEpochMilliseconds(this.valid_at.getTime()));
	}

	public LatLng toMapLatLng() {
		// Null or one-entry coordinate lists give null instead of throwing.
		if (this.coordinates == null || this.coordinates.size() < 2) {
			return null;
		}
		return new LatLng(this.coordinates.get(1), this.coordinates.get(0));
	}

	@Override
	public String toString() {
		try {
			// Returns null when serialization fails rather than throwing, so callers cannot count
			// on a non-null string.
			return JSONUtils.mapper.writeValueAsString(this);
		} catch (JsonProcessingException e) {
			LogUtils.e(TAG, "error serializing location", e);
		}
		return null;
	}

}
