package app.auth;

import networking.request.Device2;

/**
 * Supplies the Device2 client instance to callers.
 */
public interface ClientProvider {
    Device2 getClient();
}
