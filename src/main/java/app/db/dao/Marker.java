/*
 * Empty interface with no methods, implemented by NullMarker.
 */
package app.db.dao;

public interface Marker {
}
