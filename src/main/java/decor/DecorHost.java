package decor;

import android.view.View;

import androidx.core.view.ViewCompat;

/**
 * Lets views that are added after the window was laid out receive the window insets (status and
 * navigation bars) again, so they can pad themselves like the views present from the start.
 */
public final class DecorHost {

    private DecorHost() {
    }

    /** Called for each screen view a router activity adds to its container. */
    public static void prepareView(View view) {
        ViewCompat.requestApplyInsets(view);
    }

    /** Called by a view that has exchanged part of its content. */
    public static void refresh(View view) {
        ViewCompat.requestApplyInsets(view);
    }
}
