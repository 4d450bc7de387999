package screens;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.core.util.Consumer;

import com.belvania.fieldtrials.router.ScreenRouter;

/**
 * A screen shown by a {@link ScreenRouter}. The router creates its view when the screen comes on
 * top, pauses and resumes it as other screens cover and uncover it, saves its state, and asks it
 * to close. Only createView is required; the other hooks do nothing by default, and close lets
 * the screen go unless overridden.
 */
public interface ActionListener {

    View createView(Context context);

    /**
     * Hands true to onClosed when the screen may be taken off the stack, false when it stays.
     * confirmPending asks the screen to settle pending input first.
     */
    default void close(boolean confirmPending, Consumer onClosed) {
        onClosed.accept(true);
    }

    default void pause() {
    }

    default void resume() {
    }

    default void saveState(Bundle outState) {
    }

    /**
     * Hands each MapView of the screen to action, so the host can pass its lifecycle on. Screens
     * without a map have nothing to hand over.
     */
    default void forEachMapView(Consumer action) {
    }

    /**
     * Rebuilds the saved screen name, which this screen opened, on router; done runs once it is
     * pushed again. A screen that opens no others only lets the restore go on.
     */
    default void restoreScreen(ScreenRouter router, String name, Bundle args, Bundle state,
            Runnable done) {
        done.run();
    }
}
