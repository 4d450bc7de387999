/*
 * Multi-line text input row built on TextInputHelper. bind always requests text input with the
 * multi-line flag, so the helper applies the input type only on the first bind. Unlike
 * NumericInputRow, this row sets no editor action listener, so keyboard actions do not call submit
 * here; the helper's action button does. showPoint opens the keyboard and reset closes it.
 */
package app.valdalor;

import androidx.core.util.Consumer;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;

import app.picture.MeasurementEditor;

public class TextInputRow extends LinearLayout implements FieldView {

    /**
     * Created once in the constructor; the inflated layout must contain the ids that
     * TextInputHelper looks up.
     */
    private TextInputHelper helper;

    public TextInputRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(HORIZONTAL);
        inflate(context, R.layout.view_extension_field_text_input, this);
        this.helper = new TextInputHelper(this);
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
        helper.bind(item, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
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
}
