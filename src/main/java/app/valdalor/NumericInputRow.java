/*
 * Single-line input row for numbers or text that shares its widgets and listener handling with
 * TextInputHelper. bind maps the item's value type to an Android input type and hands both to the
 * helper. The editor action callback turns Next, Done or a hardware Enter key-down into
 * helper.submit, which hides the keyboard and moves focus to the next field. showPoint ignores its
 * position and opens the keyboard on the field, and reset closes it.
 */
package app.valdalor;

import androidx.core.util.Consumer;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;

import app.picture.MeasurementEditor;

public class NumericInputRow extends LinearLayout implements FieldView, TextView.OnEditorActionListener {

    private final TextInputHelper helper;

    public NumericInputRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(HORIZONTAL);

        inflate(context, R.layout.view_extension_field_numeric_input, this);

        helper = new TextInputHelper(this);
        helper.editText.setOnEditorActionListener(this);
    }

    @Override
    public void useMap(@NonNull Consumer m) {
        FieldViewUtils.subscribe(this, m);
    }

    @Override
    public ImageButton getActionButton() {
        return helper.backButton;
    }

    @Override
    public void bind(@NonNull MeasurementEditor item) {
        final int inputType;
        switch (item.getValueType()) {
            case INTEGER:
                inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
                break;
            case DECIMAL:
                inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                break;
            case TEXT:
                inputType = InputType.TYPE_CLASS_TEXT;
                break;
            default:
                // Other value types get 0, the value of InputType.TYPE_NULL.
                inputType = 0;
                break;
        }
        helper.bind(item, inputType);
    }

    @Override
    public ImageButton getSecondaryButton() {
        return null;
    }

    @Override
    public void setCallback(ObservationEditPresenter listener) {
        helper.setListener(listener);
    }

    @Override
    public void showPoint(GeoJSONPoint position) {
        helper.focusField();
    }

    @Override
    public AppBarView getAppBar() {
        return FieldViewUtils.appBarOf(this);
    }

    @Override
    public void reset() {
        helper.hideKeyboard();
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_NEXT:
            case EditorInfo.IME_ACTION_DONE:
                helper.submit();
                return true;
            case EditorInfo.IME_NULL:
                // With no key event there is nothing to check, so returning false leaves the
                // action unhandled.
                if (event == null) {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    helper.submit();
                }
                // Enter key-up and any other key under IME_NULL are still consumed, so one Enter
                // press submits once, on its down event.
                return true;
        }
        // Any other action id is consumed without submitting.
        return true;
    }

}
