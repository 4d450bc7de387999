/*
 * Declares a source of two string values, a primary and a secondary.
 */
package app.auth;

public interface AppCredentials {
    String getPrimaryValue();

    String getSecondaryValue();
}
