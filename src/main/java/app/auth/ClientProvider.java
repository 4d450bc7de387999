/*
 * Declares a supplier of the Device used as the current client.
 */
package app.auth;

import networking.request.Device;

public interface ClientProvider {
    Device getClient();
}
