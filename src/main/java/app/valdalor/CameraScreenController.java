/*
 * Connects a camera form to a barcode scanner and the screen router. createView builds a
 * FormField, keeps it only through a weak reference, wires the app bar to navigation and starts
 * the camera. Each frame passed to analyzeFrame goes to a FrameAnalyzer, which calls refreshView
 * when a barcode value is read. onResume writes the last read value, with the router's current
 * location, into the measurement screen and then navigates back. onPause navigates back without
 * writing anything, and the other lifecycle overrides keep ActionListener's defaults.
 */
package app.valdalor;

import app.picture.MeasurementEditor;

import screens.ActionListener;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.camera.core.ImageProxy;

import com.belvania.fieldtrials.router.ScreenRouter;

import androidx.core.util.Consumer;

import com.belvania.fieldtrials.appbar.AppBarPresenter;
import com.belvania.fieldtrials.appbar.AppBarRouterPresenter;

import java.lang.ref.WeakReference;

public class CameraScreenController implements ActionListener {
    private final ScreenRouter router;
    private final AppBarPresenter appBarRouter;
    private final FrameAnalyzer analyzerHolder;
    /**
     * Starts as an empty weak reference, so refreshView does nothing before createView runs or
     * after the form has been collected.
     */
    private WeakReference viewRef = new WeakReference(null);

    public CameraScreenController(ScreenRouter router, MeasurementEditor screen) {
        this.router = router;
        this.appBarRouter = new AppBarRouterPresenter(router);
        // The analyzer starts from the screen's current text value and calls refreshView each time
        // a scan yields a barcode value.
        this.analyzerHolder = new FrameAnalyzer(screen, this::refreshView);
    }

    private void refreshView() {
        FormField form = (FormField)viewRef.get();
        if (form != null) {
            form.update(analyzerHolder);
        }
    }

    @Override
    public void pause() {
        ActionListener.super.pause();
    }

    @Override
    public void forEachMapView(Consumer callback) {
        ActionListener.super.forEachMapView(callback);
    }

    void onPause() {
        appBarRouter.onBack();
    }

    void onCapture() {
        // The flag lives on the shared analyzer, and refreshView hands that same analyzer to the
        // form, so the form sees the new state at once.
        analyzerHolder.busy = true;
        refreshView();
    }

    void analyzeFrame(ImageProxy image) {
        // Passing image::close lets the analyzer release the frame once scanning ends; CameraX
        // does not deliver further frames to an analyzer until the current ImageProxy is closed.
        analyzerHolder.analyze(image, image::close);
    }

    void onResume() {
        analyzerHolder.saveLocation(router.getCurrentLocation());
        appBarRouter.onBack();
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
        FormField form = new FormField(context, null);
        form.setController(this);
        // The reference is stored before refreshView so that this first refresh reaches the new
        // form, and the refresh happens before the camera starts.
        viewRef = new WeakReference(form);
        form.appBar.setNavigationListener(appBarRouter);
        refreshView();
        form.startCamera();
        return form;
    }

    @Override
    public void close(boolean success, Consumer callback) {
        ActionListener.super.close(success, callback);
    }
}
