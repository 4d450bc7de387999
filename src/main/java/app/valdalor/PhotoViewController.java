/*
 * Opens a single photo file full screen under a title, both fixed at construction. createView
 * builds a PhotoScreenView, records it in a weak reference, hooks its app bar to an
 * AppBarRouterPresenter wrapping the screen router, and then fills it with the photo.
 */
package app.valdalor;

import screens.ActionListener;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.belvania.fieldtrials.router.ScreenRouter;

import androidx.core.util.Consumer;

import com.belvania.fieldtrials.appbar.AppBarPresenter;
import com.belvania.fieldtrials.appbar.AppBarRouterPresenter;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Full-screen photo screen. The view is held weakly so this controller does not keep a discarded
 * view alive. Lifecycle calls keep ActionListener's defaults.
 */
public class PhotoViewController implements ActionListener {
    /**
     * App bar presenter built around the screen router; it becomes the app bar's navigation
     * listener in createView.
     */
    private final AppBarPresenter router;
    private final String title;
    private final File file;
    /**
     * Null until createView runs; refreshPhoto handles both a null reference and a view that has
     * been collected.
     */
    private WeakReference viewRef;

    public PhotoViewController(ScreenRouter router, String title, File file) {
        this.router = new AppBarRouterPresenter(router);
        this.title = title;
        this.file = file;
    }

    /**
     * Returns quietly when there is no view yet or it has been collected, so it can be called at
     * any time.
     */
    private void refreshPhoto() {
        Reference viewHolder = viewRef;
        PhotoScreenView screen = (PhotoScreenView) (viewHolder == null ? null : viewHolder.get());
        if (screen == null) {
            return;
        }
        screen.showPhoto(title, file);
    }

    @Override
    public void pause() {
        ActionListener.super.pause();
    }

    @Override
    public void forEachMapView(Consumer callback) {
        ActionListener.super.forEachMapView(callback);
    }

    @Override
    public void restoreScreen(ScreenRouter screenRouter, String name, Bundle args, Bundle result, Runnable onDone) {
        ActionListener.super.restoreScreen(screenRouter, name, args, result, onDone);
    }

    @Override
    public void saveState(Bundle state) {
        ActionListener.super.saveState(state);
    }

    @Override
    public void resume() {
        ActionListener.super.resume();
    }

    @Override
    public View createView(Context context) {
        PhotoScreenView screen = new PhotoScreenView(context, null);
        // Must be assigned before refreshPhoto, which reaches the view only through this
        // reference.
        viewRef = new WeakReference<>(screen);
        screen.getAppBar().setNavigationListener(router);
        refreshPhoto();
        return screen;
    }

    @Override
    public void close(boolean success, Consumer callback) {
        ActionListener.super.close(success, callback);
    }
}
