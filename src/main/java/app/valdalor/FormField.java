package app.valdalor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.utils.ViewUtils;

import java.util.concurrent.ExecutionException;

/**
 * View of the camera screen (CameraScreenController): the app bar, the back camera's preview, the
 * value read last and a save button. The camera starts once the controller reports the camera
 * permission granted (FrameAnalyzer.busy); each frame goes to the controller to be read.
 */
public class FormField extends LinearLayout {
    /**
     * INITIAL until permission is granted. PERMISSION_GRANTED makes setupCamera start binding.
     * BINDING blocks a second start while the provider future is pending. BOUND means the use
     * cases are attached.
     */
    private enum CameraStatus {
        INITIAL,
        PERMISSION_GRANTED,
        BINDING,
        BOUND
    }

    final AppBarView appBar;
    private final PreviewView cameraPreview;
    private final TextView barcodePreview;

    private ProcessCameraProvider provider = null;
    private CameraScreenController controller;
    private CameraStatus cameraStatus = CameraStatus.INITIAL;
    private ActivityResultLauncher<String> permissionRequest;

    public FormField(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundResource(R.color.grey_100);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_barcode_edit, this);

        appBar = findViewById(R.id.app_bar);
        cameraPreview = findViewById(R.id.camera_preview);
        barcodePreview = findViewById(R.id.barcode_preview);

        findViewById(R.id.save)
                .setOnClickListener(view -> {
                    if (controller != null) {
                        controller.onResume();
                    }
                });
    }

    void setController(CameraScreenController controller) {
        this.controller = controller;
    }

    /**
     * Asks for the camera permission where it is not granted yet. Granted, the controller
     * starts the capture (onCapture); denied, it leaves the screen (onPause). With no activity,
     * nothing is asked and the controller gets no call.
     */
    void startCamera() {
        Activity activity = ViewUtils.getActivity(this);
        if (activity == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            onPermissionResult(true);
        } else if (activity instanceof ComponentActivity) {
            // Registered on the activity's registry directly, as the activity is already started.
            permissionRequest = ((ComponentActivity) activity).getActivityResultRegistry().register(
                    "camera_screen_permission",
                    new ActivityResultContracts.RequestPermission(),
                    this::onPermissionResult);
            permissionRequest.launch(Manifest.permission.CAMERA);
        }
    }

    private void onPermissionResult(Boolean granted) {
        if (permissionRequest != null) {
            permissionRequest.unregister();
            permissionRequest = null;
        }
        if (controller == null) {
            return;
        }
        if (granted) {
            controller.onCapture();
        } else {
            controller.onPause();
        }
    }

    void update(FrameAnalyzer analyzer) {
        appBar.setTitle(analyzer.screen.getLabel());

        // Moves only from INITIAL, so repeated updates while binding or bound do not restart the
        // camera.
        if (analyzer.busy && cameraStatus.equals(CameraStatus.INITIAL)) {
            cameraStatus = CameraStatus.PERMISSION_GRANTED;
        }
        // Runs on every update, but does nothing unless the state is PERMISSION_GRANTED.
        setupCamera();

        // An empty or null value is shown as "N/A".
        String barcodeText = TextUtils.isEmpty(analyzer.lastLabel) ? "N/A" : analyzer.lastLabel;
        barcodePreview.setText(getContext().getString(R.string.barcode_s, barcodeText));
    }

    private void setupCamera() {
        if (!cameraStatus.equals(CameraStatus.PERMISSION_GRANTED)) {
            return;
        }
        // Set before the asynchronous listener so a call in between cannot start a second binding.
        cameraStatus = CameraStatus.BINDING;
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(getContext());

        cameraProviderFuture.addListener(() -> {
            Activity activity = ViewUtils.getActivity(this);
            // If the view is no longer in an activity, or was detached while binding, nothing is
            // bound.
            if (!(activity instanceof LifecycleOwner) || !cameraStatus.equals(CameraStatus.BINDING)) {
                return;
            }
            try {
                provider = cameraProviderFuture.get();
            } catch (ExecutionException | InterruptedException e) {
                throw new RuntimeException(e);
            }

            Preview preview = new Preview.Builder()
                    .build();
            preview.setSurfaceProvider(cameraPreview.getSurfaceProvider());

            // Keep-only-latest drops frames that arrive while one is still being read.
            ImageAnalysis analysis = new ImageAnalysis.Builder()
                    .setTargetResolution(new Size(1280, 720))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build();

            // Every frame must be closed. It is closed here when there is no controller to hand
            // it to.
            analysis.setAnalyzer(
                    ContextCompat.getMainExecutor(getContext()),
                    image -> {
                        if (controller != null) {
                            controller.analyzeFrame(image);
                        } else {
                            image.close();
                        }
                    }
            );

            provider.unbindAll();
            provider.bindToLifecycle((LifecycleOwner) activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
            cameraStatus = CameraStatus.BOUND;
        }, ContextCompat.getMainExecutor(getContext()));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setupCamera();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (permissionRequest != null) {
            permissionRequest.unregister();
            permissionRequest = null;
        }
        if (provider != null) {
            provider.unbindAll();
            cameraStatus = CameraStatus.INITIAL;
        } else if (cameraStatus.equals(CameraStatus.BINDING)) {
            cameraStatus = CameraStatus.INITIAL;
        }
    }
}
