/*
 * Presents one picture file full screen under a given title, with the app bar's navigation sent to
 * an AppBarRouterPresenter on the router. openView creates the view, keeps it weakly and fills it
 * at once. NAME_PIC is the key PictureEditPresenter uses to open and restore this screen.
 */
package com.belvania.fieldtrials.overview.edit;

import android.content.Context;
import android.view.View;

import com.belvania.fieldtrials.appbar.AppBarPresenter;
import com.belvania.fieldtrials.appbar.AppBarRouterPresenter;
import com.belvania.fieldtrials.router.ScreenRouter;
import com.belvania.fieldtrials.router.RouterPresenter;

import java.io.File;
import java.lang.ref.WeakReference;

public class PictureFullscreenPresenter implements RouterPresenter {

    public static final String NAME_CHOICE = "PictureFullscreenPresenter+Choice";
    public static final String NAME_PIC = "PictureFullscreenPresenter+Pic";
    public static final String NAME_HELP = "PictureFullscreenPresenter+Help";
    private final AppBarPresenter appBarPresenter;
    private final String title;
    private final File picture;
    private WeakReference<PictureFullscreenView> viewRef;

    public PictureFullscreenPresenter(ScreenRouter router, String title, File picture) {
        this.appBarPresenter = new AppBarRouterPresenter(router);
        this.title = title;
        this.picture = picture;
    }

    @Override
    public View openView(Context context) {
        PictureFullscreenView v = new PictureFullscreenView(context, null);
        viewRef = new WeakReference<>(v);
        v.getAppBar().setNavigationListener(appBarPresenter);
        present();
        return v;
    }

    /**
     * Does nothing if the view was never created or has been collected.
     */
    private void present() {
        PictureFullscreenView v = viewRef == null ? null : viewRef.get();
        if (v == null) return;
        v.update(title, picture);
    }
}
