package app.valdalor;

import app.picture.MeasurementEditor;

import screens.ActionListener;
import screens.PresenterHelper;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.camera.core.ImageProxy;

import com.belvania.fieldtrials.router.ScreenRouter;

import callbacks.Consumer2;

import navigation.AppBarPresenter;
import navigation.FilterModel;

import java.lang.ref.WeakReference;

/**
 * Camera screen. The raw router supplies the location and the wrapped one handles navigation.
 * viewRef starts empty so refreshView is a no-op before createView.
 */
public class CameraScreenController implements ActionListener {
    private final ScreenRouter router;
    private final AppBarPresenter router2;
    private final FrameAnalyzer analyzerHolder;
    private WeakReference viewRef = new WeakReference(null);

    public CameraScreenController(ScreenRouter router, MeasurementEditor screen) {
        this.router = router;
        this.router2 = new FilterModel(router);
        // Each new label refreshes the form.
        this.analyzerHolder = new FrameAnalyzer(screen, this::refreshView);
    }

    private void refreshView() {
        FormField form = (FormField)viewRef.get();
        if (form != null) {
            form.update(analyzerHolder);
        }
    }

    @Override
    public void onHide() {
        PresenterHelper.onHide(this);
    }

    @Override
    public void onBack(Consumer2 callback) {
        PresenterHelper.onBack(this, callback);
    }

    /**
     * Leaves without saving the label.
     */
    void onPause() {
        router2.goBack();
    }

    void onCapture() {
        // busy is set before the refresh so the form sees the new state.
        analyzerHolder.busy = true;
        refreshView();
    }

    void analyzeFrame(ImageProxy image) {
        // Passing close means every frame is released, even when it has no media image or
        // labelling fails.
        analyzerHolder.analyze(image, image::close);
    }

    /**
     * Saves the last label with the current location, then leaves.
     */
    void onResume() {
        analyzerHolder.saveLocation(router.getCurrentLocation());
        router2.goBack();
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
        FormField form = new FormField(context, null);
        form.setController(this);
        // The reference is set before refreshView and startCamera so analyzer results reach this
        // form.
        viewRef = new WeakReference(form);
        form.appBar.setPresenter(router2);
        refreshView();
        form.startCamera();
        return form;
    }

    @Override
    public void onResult(boolean success, Consumer2 callback) {
        PresenterHelper.onResult(this, success, callback);
    }
}
