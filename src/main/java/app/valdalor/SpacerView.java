/*
 * A field view with no content: it takes full width and zero height, ignores bind and setCallback,
 * and offers no action or secondary button. Map, point, app bar and reset calls go to the same
 * FieldViewUtils helpers that the other field views use.
 */
package app.valdalor;

import androidx.core.util.Consumer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;

import app.picture.MeasurementEditor;

public class SpacerView extends View implements FieldView {

    public SpacerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A height of 0 means the view takes no vertical space unless its parent sizes it some
        // other way.
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
    }

    @Override
    public void useMap(@NonNull Consumer m) {
        FieldViewUtils.subscribe(this, m);
    }

    @Override
    public ImageButton getActionButton() {
        return null;
    }

    /**
     * Nothing is displayed, so the item is never read.
     */
    @Override
    public void bind(@NonNull MeasurementEditor item) {

    }

    @Override
    public ImageButton getSecondaryButton() {
        return null;
    }

    @Override
    public void setCallback(ObservationEditPresenter listener) {

    }

    @Override
    public void showPoint(GeoJSONPoint loc) {
        FieldViewUtils.showPoint(this, loc);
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
