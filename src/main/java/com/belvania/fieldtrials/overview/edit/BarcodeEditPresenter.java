/*
 * Drives the barcode edit screen. Opening the view attaches it, renders the model and asks for
 * camera permission. A denial navigates back, and a grant marks the model as camera-capable and
 * renders again, which lets the view bind the camera. Each camera frame goes to the model, and the
 * model renders again through present when it reads a barcode. Saving stores the barcode with the
 * router's current location and navigates back.
 */
package com.belvania.fieldtrials.overview.edit;

import android.content.Context;
import android.view.View;

import androidx.camera.core.ImageProxy;

import com.belvania.fieldtrials.appbar.AppBarPresenter;
import com.belvania.fieldtrials.appbar.AppBarRouterPresenter;
import com.belvania.fieldtrials.overview.edit.data.ObservationEdit;
import com.belvania.fieldtrials.router.Router;
import com.belvania.fieldtrials.router.RouterPresenter;

import java.lang.ref.WeakReference;

public class BarcodeEditPresenter implements RouterPresenter {
    public static final  String NAME = "barcode_edit";

    private final Router router;
    private final AppBarPresenter appBarPresenter;
    private final BarcodeEditModel model;
    /**
     * Held weakly so the presenter does not keep a discarded view alive; present does nothing once
     * the view is gone.
     */
    private WeakReference<BarcodeEditView> view = new WeakReference<>(null);

    public BarcodeEditPresenter(Router router, ObservationEdit edit) {
        this.router = router;
        this.appBarPresenter = new AppBarRouterPresenter(router);
        // present is the model's change callback, so a newly scanned barcode is shown at once.
        model = new BarcodeEditModel(edit, this::present);
    }

    @Override
    public View openView(Context context) {
        BarcodeEditView view = new BarcodeEditView(context, null);
        view.attach(this);
        this.view = new WeakReference<>(view);
        view.appBar.attach(appBarPresenter);
        present();
        // If the permission is already held, this calls onCameraPermissionGranted synchronously,
        // so the view is rendered a second time before openView returns.
        view.requestCameraPermission();
        return view;
    }

    private void present() {
        BarcodeEditView view = this.view.get();
        if(view != null) {
            view.update(model);
        }
    }

    void onCameraPermissionDenied() {
        appBarPresenter.onBack();
    }

    void onCameraPermissionGranted() {
        model.canUseCamera = true;
        present();
    }

    void onImageFrame(ImageProxy image) {
        // The frame's close is passed as the completion callback, so each frame is released once
        // scanning finishes, or right away when it has no image.
        model.extractBarcode(image, image::close);
    }

    void onSave() {
        model.save(router.currentLocation());
        appBarPresenter.onBack();
    }
}
