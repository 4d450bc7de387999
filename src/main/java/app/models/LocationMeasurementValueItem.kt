/*
 * Holds a geographic position with latitude, longitude and optional altitude.
 */
package app.models

data class LocationMeasurementValue(val latitude: Double, val longitude: Double, val altitude: Double?)
