/*
 * Holds a GeoJSON geometry whose coordinates list is kept untyped, so one field can carry either a
 * point or a polygon. The two typed getters return that same list under the shape the type field
 * implies. Equality and hashing cover type, coordinates and accuracies.
 */
package com.belvania.fieldtrials.backend.db.models;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import java.util.List;

@JsonIgnoreProperties
public class GeoJSONGeometry {

    public String type;

    public List coordinates;

    /**
     * Accepts both snake_case and camelCase keys when reading, but always writes the camelCase
     * name.
     */
    @JsonProperty("horizontalAccuracies")
    @JsonAlias({"horizontal_accuracies", "horizontalAccuracies"})
    public List<Double> horizontalAccuracies;

    public GeoJSONGeometry() {
        type = "Point";
        coordinates = null;
    }

    @JsonIgnore
    public List<Number> getPointCoordinates() {
        return coordinates;
    }

    @JsonIgnore
    public List<List<List<Number>>> getPolygonCoordinates() {
        return coordinates;
    }

    @Override
    public boolean equals(Object o) {
        // type check and cast
        if (!(o instanceof GeoJSONGeometry))
            return false;
        GeoJSONGeometry oo = (GeoJSONGeometry) o;
        return type.equals(oo.type)
                && Objects.equals(coordinates, oo.coordinates)
                && Objects.equals(horizontalAccuracies, oo.horizontalAccuracies);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, coordinates, horizontalAccuracies);
    }

}
