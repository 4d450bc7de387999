/*
 * Final, stateless Marker implementation with no members.
 */
package app.db.dao;

public final class NullMarker implements Marker {
}
