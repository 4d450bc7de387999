/*
 * Shows the help screen for one observation edit. createView builds an ObservationHelpView, holds
 * it only weakly, sends the app bar's navigation to an AppBarRouterPresenter on the same router,
 * and fills the view from the edit. A tap on a help picture comes back through onOpenPicture. That
 * method pushes a PhotoViewController for the picture's file under HELP_PICTURE, with the index in
 * an extra, so restoreScreen can rebuild the same child later.
 */
package com.belvania.fieldtrials.overview.edit;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarPresenter;
import com.belvania.fieldtrials.appbar.AppBarRouterPresenter;
import com.belvania.fieldtrials.overview.edit.data.ObservationEdit;
import com.belvania.fieldtrials.router.ScreenRouter;

import app.valdalor.PhotoViewController;
import screens.ActionListener;

import java.io.File;
import java.lang.ref.WeakReference;

public class ObservationHelpPresenter implements ActionListener {
    public static final String NAME = "observation_help";
    /**
     * Holds the same string as PictureFullscreenPresenter.NAME_HELP. It is the key used both when
     * pushing the picture screen and when matching it in restoreScreen.
     */
    static final String HELP_PICTURE = "PictureFullscreenPresenter+Help";
    private ScreenRouter router;
    /**
     * Held weakly so the presenter does not keep a discarded view alive. present() does nothing
     * before createView runs or after the view is collected.
     */
    private WeakReference<ObservationHelpView> view;
    private ObservationEdit edit;
    private AppBarPresenter appBarPresenter;

    public ObservationHelpPresenter(ScreenRouter router, ObservationEdit edit) {
        this.router = router;
        this.edit = edit;
        this.appBarPresenter = new AppBarRouterPresenter(router);
    }

    @Override
    public View createView(Context context) {
        ObservationHelpView v = new ObservationHelpView(context, null);
        view = new WeakReference<>(v);
        // The presenter is attached before present() fills the list, so taps on the pictures reach
        // it from the start.
        v.attach(this);
        v.getAppBar().setNavigationListener(appBarPresenter);
        present();
        return v;
    }

    private void present() {
        ObservationHelpView v = view == null ? null : view.get();
        if (v != null) {
            v.update(this.edit);
        }
    }

    @Override
    public void restoreScreen(ScreenRouter router, String name, Bundle extra, Bundle state, Runnable rm) {
        // The router calls this to rebuild the full-screen child for HELP_PICTURE from the index in
        // extra, then goes on restoring. Other names and a null extra open nothing.
        if (name.equals(HELP_PICTURE)) {
            if (extra != null) {
                onOpenPicture(extra.getInt("pictureIdx"));
            }
        }
        rm.run();
    }

    /**
     * The index is stored under "pictureIdx", the key restoreScreen reads. For example, tapping
     * the third picture pushes index 2, and a later restoreScreen calls onOpenPicture(2) again.
     */
    void onOpenPicture(int index) {
        Bundle extra = new Bundle();
        extra.putInt("pictureIdx", index);
        PhotoViewController p = new PhotoViewController(router,
                FieldTrialsApplication.getInstance().getString(R.string.help_picture),
                edit.helpPictureFile(index));
        router.pushScreen(p, HELP_PICTURE, extra);
    }
}
