/*
 * Declares a single factory method that builds a Route from a g_2 locator.
 */
package app.trials.routing;

import app.remoteconfig.g_2;

public interface RouteFactory {
    Route create(g_2 locator);
}
