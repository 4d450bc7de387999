/*
 * Field row for a barcode measurement, built on the shared external-selection layout. bind shows
 * the editor's text value with its label and a barcode icon, or a "scan" prompt when the value is
 * empty. Tapping the value or the select button asks the presenter to open barcode editing. The
 * help button is exposed as the action button, and there is no secondary button.
 */
package com.belvania.fieldtrials.overview.edit;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;
import app.picture.MeasurementEditor;
import app.valdalor.FieldView;
import app.valdalor.ObservationEditPresenter;

public class ObservationEditBarcodeView extends LinearLayout implements FieldView {

    ObservationEditPresenter presenter;

    private final ObservationEditExternalSelectionVH vh;

    public ObservationEditBarcodeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(VERTICAL);

        inflate(context, R.layout.view_observation_edit_external_selection, this);

        // The holder connects its select and value buttons to onSelect. Its clear and next buttons
        // go to the presenter once setCallback attaches one.
        vh = new ObservationEditExternalSelectionVH(this, this::onSelect);
    }

    @Override
    public void setCallback(ObservationEditPresenter presenter) {
        this.presenter = presenter;
        // The holder needs the presenter too, because it handles clear and next itself.
        this.vh.attach(presenter);
    }

    @Override
    public void bind(MeasurementEditor edit) {
        String value = TextUtils.isEmpty(edit.getTextValue()) ?
                getContext().getString(R.string.scan) : edit.getTextValue();
        vh.update(
                value,
                edit.getLabel(),
                R.drawable.ic_barcode);
    }

    @Override
    public ImageButton getActionButton() {
        return vh.showHelp;
    }

    @Override
    public ImageButton getSecondaryButton() {
        return null;
    }

    /**
     * Does nothing until setCallback has supplied a presenter.
     */
    private void onSelect() {
        if(presenter != null) {
            presenter.editBarcode();
        }
    }
}
