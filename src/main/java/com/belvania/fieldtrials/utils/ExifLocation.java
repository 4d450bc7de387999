/*
 * Turns a GeoJSON point into the string values that EXIF GPS tags take: degree/minute/second
 * rationals, hemisphere letters, and an optional altitude with its sea-level reference. All the
 * work happens in the constructor and the getters only return what it stored. When the point gives
 * no map LatLng, every value stays null except the altitude reference, which keeps its default of
 * "0".
 */
package com.belvania.fieldtrials.utils;

import com.google.android.gms.maps.model.LatLng;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;

public class ExifLocation {
    private String dmsLatitude;
    private String dmsLatitudeRef;
    private String dmsLongitude;
    private String dmsLongitudeRef;
    private String altitude;
    /**
     * Defaults to above sea level so a reference is present even when no altitude is set.
     */
    private String altitudeRef = "0";

    public ExifLocation(GeoJSONPoint location) {
        LatLng latLng = location.toMapLatLng();
        if (latLng != null) {
            populateDmsLatitude(latLng.latitude);
            populateDmsLongitude(latLng.longitude);
            // The altitude is the point's third coordinate, as an unsigned EXIF rational in
            // thousandths with the sign in the reference; it stays null when the point has none.
            if (location.coordinates.size() > 2) {
                double meters = location.coordinates.get(2);
                altitudeRef = meters < 0.0d ? "1" : "0";
                // Truncated to whole thousandths: -12.3456 m gives reference "1" and altitude
                // "12345/1000".
                altitude = (long) (Math.abs(meters) * 1000.0d) + "/1000";
            }
        }
    }

    public String getDmsLatitude() {
        return dmsLatitude;
    }

    public String getDmsLatitudeRef() {
        return dmsLatitudeRef;
    }

    public String getDmsLongitude() {
        return dmsLongitude;
    }


    public String getDmsLongitudeRef() {
        return dmsLongitudeRef;
    }

    public String getAltitude() {
        return altitude;
    }

    /**
     * An EXIF altitude reference of "0" means above sea level, "1" below.
     */
    public String getAltitudeRef() {
        return altitudeRef;
    }

    private void populateDmsLatitude(double latitude) {
        // Zero counts as north; the sign goes into the reference while decimalsToDms works on the
        // absolute value.
        if (latitude < 0.0d) {
            dmsLatitudeRef = "S";
        } else {
            dmsLatitudeRef = "N";
        }
        dmsLatitude = decimalsToDms(latitude);
    }

    private void populateDmsLongitude(double longitude) {
        if (longitude < 0.0d) {
            dmsLongitudeRef = "W";
        } else {
            dmsLongitudeRef = "E";
        }
        dmsLongitude = decimalsToDms(longitude);
    }

    /**
     * Splits absolute decimal degrees into whole degrees, whole minutes and seconds in
     * thousandths, each truncated, e.g. 52.5125 gives "52/1,30/1,45000/1000".
     */
    private String decimalsToDms(double decimalDegrees) {

        double tempDegrees = decimalDegrees;
        if (decimalDegrees < 0.0d) {
            tempDegrees = decimalDegrees * (-1.0d);
        }

        double d;
        double d1;

        double decimalPart;

        d = tempDegrees;
        decimalPart = d % 1.0d;
        int degrees = (int) d;


        d1 = decimalPart * 60.0d;
        decimalPart = d1 % 1.0d;
        int minutes = (int) d1;


        // seconds are expressed in thousandths
        d1 = decimalPart * 60;
        // The cast truncates, dropping anything finer than a thousandth of a second.
        int seconds = (int) (d1 * 1000.0d);

        return String.valueOf(degrees) + "/" +
                "1," + String.valueOf(minutes) + "/" +
                "1," + String.valueOf(seconds) + "/" +
                "1000";
    }
}
