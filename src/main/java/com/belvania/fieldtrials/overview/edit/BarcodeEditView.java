/*
 * Shows the camera preview and the scanned barcode text, asks the hosting activity for camera
 * permission, and binds the back camera to the activity lifecycle with a preview and a frame
 * analyser. A state machine allows only one binding attempt. update moves INITIAL to
 * PERMISSION_GRANTED once the model allows the camera. setupCamera starts an asynchronous bind
 * only from PERMISSION_GRANTED and moves to BINDING, then BOUND. Detaching resets a pending or
 * bound camera to INITIAL. Analyser frames go to the presenter, or are closed here when no
 * presenter is attached.
 */
package com.belvania.fieldtrials.overview.edit;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.activities.base.BaseActivity;
import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.router.RouterActivity;
import com.belvania.fieldtrials.utils.ViewUtils;

import java.util.concurrent.ExecutionException;

public class BarcodeEditView extends LinearLayout {
    private enum CameraStatus{
        INITIAL,
        PERMISSION_GRANTED,
        BINDING,
        BOUND
    }

    final AppBarView appBar;
    private final PreviewView cameraPreview;
    private final TextView barcodePreview;

    /**
     * Kept after binding so that detaching can unbind every use case bound through it.
     */
    private ProcessCameraProvider provider = null;
    private BarcodeEditPresenter presenter;
    private CameraStatus cameraStatus = CameraStatus.INITIAL;

    public BarcodeEditView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundResource(R.color.grey_100);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_barcode_edit, this);

        appBar = findViewById(R.id.app_bar);
        cameraPreview = findViewById(R.id.camera_preview);
        barcodePreview = findViewById(R.id.barcode_preview);

        // Save clicks are ignored until a presenter is attached.
        findViewById(R.id.save)
                .setOnClickListener(view -> {
                    if(presenter != null) {
                        presenter.onSave();
                    }
                });
    }

    /**
     * When the permission is already held, the presenter is told immediately. Otherwise the
     * activity's permission flow reports later through the listener. Without an activity nothing
     * happens, and the presenter gets neither callback.
     */
    void requestCameraPermission() {
        RouterActivity activity = (RouterActivity) ViewUtils.getActivity(this);
        if(activity == null) {
            return;
        }
        if (ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
            if(presenter != null) {
                presenter.onCameraPermissionGranted();
            }
        } else {
            activity.checkPermission(
                    Manifest.permission.CAMERA,
                    new BaseActivity.PermissionListener(){
                        @Override
                        public void permissionGranted() {
                            if(presenter != null) {
                                presenter.onCameraPermissionGranted();
                            }
                        }

                        @Override
                        public void permissionDenied() {
                            if(presenter != null) {
                                presenter.onCameraPermissionDenied();
                            }
                        }
                    }
            );
        }
    }

    void attach(BarcodeEditPresenter presenter) {
        this.presenter = presenter;
    }

    void update(BarcodeEditModel model) {
        appBar.setTitle(model.edit.title());

        // Only the first grant advances the state. Later updates with the camera allowed leave
        // BINDING or BOUND as they are, so repeated renders do not start another bind.
        if(model.canUseCamera && cameraStatus.equals(CameraStatus.INITIAL)){
            cameraStatus = CameraStatus.PERMISSION_GRANTED;
        }
        // This runs on every update but returns immediately unless the state is
        // PERMISSION_GRANTED.
        setupCamera();

        // An empty or null barcode is shown as "N/A" inside the formatted label.
        String barcodeText = TextUtils.isEmpty(model.currentBarcode) ? "N/A" : model.currentBarcode;
        barcodePreview.setText(getContext().getString(R.string.barcode_s, barcodeText));
    }

    private void setupCamera() {
        if(!cameraStatus.equals(CameraStatus.PERMISSION_GRANTED)){
            return;
        }
        cameraStatus = CameraStatus.BINDING;
        // Used to bind the lifecycle of cameras to the lifecycle owner
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(getContext());

        cameraProviderFuture.addListener(() -> {
            RouterActivity activity = (RouterActivity) ViewUtils.getActivity(this);
            // If the view is no longer in an activity, or was detached while binding, nothing is
            // bound.
            if(activity == null || !cameraStatus.equals(CameraStatus.BINDING)) {
                return;
            }
            try {
                provider = cameraProviderFuture.get();
            } catch (ExecutionException | InterruptedException e) {
                // A failed provider lookup is rethrown unchecked on the main executor.
                throw new RuntimeException(e);
            }

            Preview preview = new Preview.Builder()
                    .build();
            preview.setSurfaceProvider(cameraPreview.getSurfaceProvider());

            // Frames target 1280×720. Only the newest frame is kept while one is being analysed,
            // so slow scans drop stale frames instead of queueing them.
            ImageAnalysis analysis = new ImageAnalysis.Builder()
                    .setTargetResolution(new Size(1280, 720))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build();

            // The analyser runs on the main executor. Every frame has to be closed, either by the
            // presenter's scan chain or here when no presenter is attached, before CameraX
            // delivers the next one.
            analysis.setAnalyzer(
                    ContextCompat.getMainExecutor(getContext()),
                    image -> {
                        if(presenter != null) {
                            presenter.onImageFrame(image);
                        } else {
                            image.close();
                        }
                    }
            );

            // Previously bound use cases are cleared so that only this preview and analysis are
            // bound to the lifecycle.
            provider.unbindAll();
            provider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
            cameraStatus = CameraStatus.BOUND;
        }, ContextCompat.getMainExecutor(getContext()));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts binding if permission was granted before the view was attached. After a detach
        // the state is INITIAL, so the camera is bound again only when update runs with
        // canUseCamera set.
        setupCamera();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The state is reset if a provider was obtained or binding is pending, so a pending
        // listener does not bind after the detach.
        if(provider != null) {
            // Unbinding stops the preview and the analysis, so no further frames reach the
            // presenter.
            provider.unbindAll();
            cameraStatus = CameraStatus.INITIAL;
        } else if(cameraStatus.equals(CameraStatus.BINDING)) {
            cameraStatus = CameraStatus.INITIAL;
        }
    }
}
