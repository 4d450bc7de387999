/*
 * Implements AuthUiBridge without adding any members of its own.
 */
package app.util;

public final class EmptyMarker implements AuthUiBridge {
}
