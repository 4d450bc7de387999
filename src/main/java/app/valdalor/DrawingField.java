/*
 * Lets the user draw a picture for a measurement and reports each finished change to the presenter
 * as a bitmap. bind shows the item's label and loads the item's bitmap into the drawing view, or
 * clears the view. It also shows either the hint or the clear button, depending on whether a
 * bitmap exists. A touch on the hint hides it and is passed to the drawing view. The end of each
 * change sends the view's bitmap through setBitmap, and the button_action button moves focus to
 * the next field.
 */
package app.valdalor;

import androidx.core.util.Consumer;
import com.belvania.fieldtrials.utils.ViewUtils;
import app.picture.MeasurementEditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.views.widgets.measurement.DrawingView;

public class DrawingField extends ConstraintLayout implements FieldView {

    private final TextView titleView;
    private final ImageButton clearButton;
    private final ImageButton cameraButton;
    private final DrawingView drawingView;
    private final TextView hintView;

    /**
     * Set by setCallback; while it is null, strokes, clears and the action button reach no one.
     */
    private ObservationEditPresenter listener;

    public DrawingField(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        inflate(context, R.layout.view_extension_field_drawing, this);

        titleView = findViewById(R.id.text_field_title);
        clearButton = findViewById(R.id.button_back);
        // This button clears the picture. bind shows it only while the item has a bitmap.
        cameraButton = findViewById(R.id.button_clear_drawing);
        cameraButton.setOnClickListener(this::onClearClick);
        drawingView = findViewById(R.id.drawing_view);
        hintView = findViewById(R.id.text_title);
        // Touches on the hint are handed on to the drawing view, so the first stroke can start on
        // top of the hint.
        hintView.setOnTouchListener(this::onDrawingTouch);

        findViewById(R.id.button_action).setOnClickListener(this::onCameraClick);
        // The bitmap is pushed only from this change-end callback, not from every touch that is
        // forwarded.
        drawingView.setOnChangeEnd(this::onDrawingChanged);
    }

    private void onClearClick(View v) {
        clearPicture();
    }

    private boolean onDrawingTouch(View v, MotionEvent event) {
        forwardTouch(event);
        // Returning false means the listener does not claim the event.
        return false;
    }

    private void onCameraClick(View v) {
        cancel();
    }

    private void onDrawingChanged() {
        if (listener != null) {
            listener.setBitmap(drawingView.getBitmap());
        }
    }

    private void forwardTouch(MotionEvent event) {
        // Once hidden, the hint stays hidden until bind sees an item without a bitmap.
        hintView.setVisibility(View.GONE);
        drawingView.onTouchEvent(event);
    }

    /**
     * Only the listener is told here. The drawing view itself is cleared when bind next sees a
     * null bitmap.
     */
    void clearPicture() {
        if (listener != null) {
            listener.setBitmap(null);
        }
    }

    void cancel() {
        if (listener != null) {
            listener.focusNext();
        }
    }

    @Override
    public void useMap(@NonNull Consumer m) {
        FieldViewUtils.subscribe(this, m);
    }

    @Override
    public ImageButton getActionButton() {
        // Hands out the view found as button_back, not the button that clears the picture.
        return clearButton;
    }

    @Override
    public void bind(@NonNull MeasurementEditor item) {
        titleView.setText(item.getLabel());

        Bitmap bitmap = item.getBitmap();
        // The hint and the clear button are always opposite: a bitmap shows the clear button and
        // hides the hint, and no bitmap does the reverse.
        ViewUtils.setVisible(hintView, bitmap == null);
        ViewUtils.setVisible(cameraButton, bitmap != null);

        if (bitmap == null) {
            drawingView.clear();
        } else {
            drawingView.loadBitmap(bitmap);
        }
    }

    @Override
    public ImageButton getSecondaryButton() {
        return null;
    }

    @Override
    public void setCallback(ObservationEditPresenter listener) {
        this.listener = listener;
    }

    @Override
    public void showPoint(GeoJSONPoint position) {
        FieldViewUtils.showPoint(this, position);
    }

    @Override
    public AppBarView getAppBar() {
        return FieldViewUtils.appBarOf(this);
    }

    @Override
    public void reset() {
        FieldViewUtils.reset(this);
    }
}
