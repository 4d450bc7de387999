/*
 * Abstract router that accepts route factories. getDefault resolves it from g_2.l(), and
 * fromLocator asks the container's i method for TrialRouter.class and casts the result.
 */
package app.trials.routing;

import app.remoteconfig.g_2;

import u7.b_2;

public abstract class TrialRouter implements b_2 {
    public abstract void attachFactory(RouteFactory factory);

    public static TrialRouter getDefault() {
        return fromLocator(g_2.l());
    }

    public static TrialRouter fromLocator(g_2 container) {
        return (TrialRouter) container.i(TrialRouter.class);
    }
}
