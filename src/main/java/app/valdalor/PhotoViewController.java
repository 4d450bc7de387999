package app.valdalor;

import screens.ActionListener;
import screens.PresenterHelper;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.belvania.fieldtrials.router.ScreenRouter;

import callbacks.Consumer2;

import navigation.AppBarPresenter;
import navigation.FilterModel;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Full-screen photo screen. The view is held weakly so this controller does not keep a discarded
 * view alive. Lifecycle calls go to PresenterHelper.
 */
public class PhotoViewController implements ActionListener {
    private final AppBarPresenter router;
    private final String title;
    private final File file;
    private WeakReference viewRef;

    public PhotoViewController(ScreenRouter router, String title, File file) {
        this.router = new FilterModel(router);
        this.title = title;
        this.file = file;
    }

    private void refreshPhoto() {
        // Before createView viewRef is null, and later the view may be gone. Either way nothing
        // happens.
        Reference viewHolder = viewRef;
        PhotoScreenView screen = (PhotoScreenView) (viewHolder == null ? null : viewHolder.get());
        if (screen == null) {
            return;
        }
        screen.showPhoto(title, file);
    }

    @Override
    public void onHide() {
        PresenterHelper.onHide(this);
    }

    @Override
    public void onBack(Consumer2 callback) {
        PresenterHelper.onBack(this, callback);
    }

    @Override
    public void onNavigate(ScreenRouter screenRouter, String name, Bundle args, Bundle result, Runnable onDone) {
        PresenterHelper.onNavigate(this, screenRouter, name, args, result, onDone);
    }

    @Override
    public void onRestoreState(Bundle state) {
        PresenterHelper.onRestoreState(this, state);
    }

    @Override
    public void onShow() {
        PresenterHelper.onShow(this);
    }

    @Override
    public View createView(Context context) {
        PhotoScreenView screen = new PhotoScreenView(context, null);
        // The reference is set before refreshPhoto so the photo goes to this new view.
        viewRef = new WeakReference<>(screen);
        screen.getAppBar().setPresenter(router);
        refreshPhoto();
        return screen;
    }

    @Override
    public void onResult(boolean success, Consumer2 callback) {
        PresenterHelper.onResult(this, success, callback);
    }
}
