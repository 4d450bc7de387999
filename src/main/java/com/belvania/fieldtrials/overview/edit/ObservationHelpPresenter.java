package com.belvania.fieldtrials.overview.edit;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarPresenter;
import com.belvania.fieldtrials.appbar.AppBarRouterPresenter;
import com.belvania.fieldtrials.overview.edit.data.ObservationEdit;
import com.belvania.fieldtrials.router.Router;
import com.belvania.fieldtrials.router.RouterPresenter;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Presenter for the observation help screen. It shows the edit's help text and help pictures, and
 * opens a tapped picture full screen under NAME_HELP.
 */
public class ObservationHelpPresenter implements RouterPresenter {
    public static final String NAME = "observation_help";
    private Router router;
    private WeakReference<ObservationHelpView> view;
    private ObservationEdit edit;
    private AppBarPresenter appBarPresenter;

    public ObservationHelpPresenter(Router router, ObservationEdit edit) {
        this.router = router;
        this.edit = edit;
        this.appBarPresenter = new AppBarRouterPresenter(router);
    }

    @Override
    public View openView(Context context) {
        ObservationHelpView v = new ObservationHelpView(context, null);
        view = new WeakReference<>(v);
        v.attach(this);
        v.getAppBar().attach(appBarPresenter);
        // present() reads the weak reference set above, so it must run after it or nothing is
        // drawn.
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
    public void open(Router router, String name, Bundle extra, Bundle state, Runnable rm) {
        // The router calls this to rebuild the full-screen child for NAME_HELP from the index in
        // extra. Other names and a null extra open nothing.
        if (name.equals(PictureFullscreenPresenter.NAME_HELP)) {
            if (extra != null) {
                onOpenPicture(extra.getInt("pictureIdx"));
            }
        }
    }

    void onOpenPicture(int index) {
        Bundle extra = new Bundle();
        // Stored under the same "pictureIdx" key that open() reads back.
        extra.putInt("pictureIdx", index);
        PictureFullscreenPresenter p = new PictureFullscreenPresenter(router,
                FieldTrialsApplication.getInstance().getString(R.string.help_picture),
                edit.helpPictureFile(index));
        router.open(p, PictureFullscreenPresenter.NAME_HELP, extra);
    }
}
