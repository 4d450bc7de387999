package screens;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.core.util.Consumer;

import com.belvania.fieldtrials.router.ScreenRouter;

/**
 * A screen shown by a {@link ScreenRouter}. The router creates its view when the screen comes on
 * top, pauses and resumes it as other screens cover and uncover it, saves its state, and asks it
 * to close.
 */
public interface ActionListener {

    View createView(Context context);

    /**
     * Hands true to onClosed when the screen may be taken off the stack, false when it stays.
     * confirmPending asks the screen to settle pending input first.
     */
    void close(boolean confirmPending, Consumer onClosed);

    void pause();

    void resume();

    void saveState(Bundle outState);

    /**
     * Hands each MapView of the screen to action, so the host can pass its lifecycle on. Screens
     * without a map have nothing to hand over.
     */
    default void forEachMapView(Consumer action) {
    }

    /**
     * Rebuilds the saved screen name, which this screen opened, on router; done runs once it is
     * pushed again.
     */
    void restoreScreen(ScreenRouter router, String name, Bundle args, Bundle state, Runnable done);
}
