/*
 * Package-private contract with two calls: one installs decor for a window from a decor host and a
 * sub-decor host, given a sub-decor root view and the translucent status and navigation flags; the
 * other attaches a window.
 */
package app.window;

import android.view.View;
import android.view.Window;

/** Handles window decor. */
interface WindowDecorDelegate {
    void installDecor(
            final DecorHost decorHost,
            final DecorHost subDecorHost,
            final Window window,
            final View subDecorRoot,
            final boolean isTranslucentStatus,
            final boolean isTranslucentNav);

    void attachWindow(final Window window);
}
