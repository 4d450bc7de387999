/*
 * Runs the picture-editing screen for a PictureEdit. It owns the edit state, a weakly held
 * PictureEditView, and a router result listener for photo captures. The constructor restores the
 * edit from a saved bundle when one is given, then pushes that listener. leave pops the listener
 * only when the screen really goes. The view calls the package-private methods. Each one changes
 * the edit first, and present() then redraws the whole view from it. A target in the edit marks
 * the picture whose action panel is open.
 */
package com.belvania.fieldtrials.overview.edit;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.core.util.Consumer;

import com.belvania.fieldtrials.appbar.AppBarPresenter;
import com.belvania.fieldtrials.appbar.AppBarRouterPresenter;
import com.belvania.fieldtrials.managers.MediaProvider;
import com.belvania.fieldtrials.overview.edit.data.PictureEdit;
import com.belvania.fieldtrials.overview.views.PictureCancelledWarning;
import com.belvania.fieldtrials.router.Router;
import com.belvania.fieldtrials.router.RouterPresenter;

import java.io.File;
import java.lang.ref.WeakReference;

public class PictureEditPresenter implements RouterPresenter {

    public static String NAME_PIC = "picture_edit";
    public static String NAME_EXTRA = "extra_edit";
    private final Router router;
    private final AppBarPresenter appBarPresenter;
    private final String title;
    private WeakReference<PictureEditView> view;
    private final PictureEdit edit;

    public PictureEditPresenter(Router router, Bundle bundle, String title, PictureEdit edit) {
        this.router = router;
        this.title = title;
        this.edit = edit;
        // Restoring before any view exists means the first openView already shows the saved state.
        if (bundle != null) edit.restore(bundle);
        this.appBarPresenter = new AppBarRouterPresenter(router);
        // Capture results reach the private addPicture(File) and onPictureCancelled. The listener
        // stays pushed until leave returns true.
        router.pushResultListeners(MediaProvider.resultListener(this::addPicture, this::onPictureCancelled));
    }

    @Override
    public void save(Bundle bundle) {
        edit.save(bundle);
    }


    @Override
    public View openView(Context context) {
        PictureEditView v = new PictureEditView(context, null);
        v.attach(this);
        view = new WeakReference<>(v);
        v.appBar.attach(appBarPresenter);
        present();
        return v;
    }

    /**
     * Returning false keeps the screen, so a back pop with an open action panel only dismisses the
     * panel. Every other leave pops the listener pushed in the constructor, which keeps the
     * router's listener stack balanced.
     */
    @Override
    public boolean leave(boolean pop) {
        if (pop && edit.hasTarget()) {
            dismissActions();
            return false;
        } else {
            router.popResultListeners();
            return true;
        }
    }

    @Override
    public void open(Router router, String name, Bundle extra, Bundle state, Runnable rm) {
        // Rebuilds the full-screen child from the saved index, which defaults to 0 when the extra
        // lacks it.
        if (name.equals(PictureFullscreenPresenter.NAME_PIC)) {
            if (extra != null) onPictureClick(extra.getInt("pictureIdx", 0));
        }
    }

    private void present() {
        withView(v -> v.update(title, edit));
    }

    /**
     * Runs the action only while the view is still reachable; otherwise nothing happens.
     */
    private void withView(Consumer<PictureEditView>action) {
        PictureEditView v = view == null ? null : view.get();
        if (v != null) action.accept(v);
    }

    /**
     * Only the counter is redrawn, not the list, because the view calls this on every scroll step.
     */
    void setVisiblePicture(int index) {
        edit.visibleIdx = index;
        withView(v -> v.updateVisiblePicture(edit));
    }

    void onPictureClick(int index) {
        // Nothing opens when the edit returns no image for that index.
        File img = edit.imageAtAbsolutePosition(index);
        if (img != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("pictureIdx", index);
            PictureFullscreenPresenter p = new PictureFullscreenPresenter(router, title, img);
            router.open(p, PictureFullscreenPresenter.NAME_PIC, bundle);
        }
    }

    void addPicture() {
        // Targets -1 for the add button, while editPicture targets a real index.
        edit.setTarget(-1);
        present();
    }

    void editPicture(int index) {
        edit.setTarget(index);
        present();
    }

    void selectPicture() {
        MediaProvider mp = router.mediaProvider();
        // Passes true, where takePicture passes false. onPictureCancelled gets that flag back and
        // uses it to choose which of the two to retry.
        if (mp != null) mp.capturePhotoWithCancelCheck(edit.imgWidth(), edit.imgHeight(), true);
    }

    void takePicture() {
        MediaProvider mp = router.mediaProvider();
        if (mp != null) mp.capturePhotoWithCancelCheck(edit.imgWidth(), edit.imgHeight(), false);
    }

    private void addPicture(File img) {
        // setPicture reports whether the list changed. Only then does the list jump to its last
        // item, after present() has rebound the adapter.
        boolean change = edit.setPicture(img, router.currentLocation());
        edit.unsetTarget();
        present();
        if (change) {
            withView(PictureEditView::scrollToLast);
        }
    }

    private void onPictureCancelled(Boolean fromGallery) {
        // With no view there is nowhere to show the warning. In that case nothing happens, and the
        // pending capture is not unset either.
        withView(v -> {
            Runnable action = fromGallery ? this::selectPicture : this::takePicture;
            PictureCancelledWarning.show(v.getContext(), action);
            MediaProvider.unsetPendingCapture();
        });
    }

    void deletePicture() {
        edit.removePicture(router.currentLocation());
        edit.unsetTarget();
        present();
    }

    void dismissActions() {
        edit.unsetTarget();
        present();
    }

    void setComment(int index, String comment) {
        // Unchanged text returns early, so a rebind that sets off the view's text watcher does not
        // trigger another setComment and redraw.
        if (comment.equals(edit.comment(index))) return;
        edit.setComment(index, comment, router.currentLocation());
        present();
    }

    void closeExtra() {
        router.back();
    }
}
