/*
 * Single-picture field that shows its label and either a placeholder icon or the chosen picture,
 * and routes taps to the presenter. A tap on the picture opens picture editing, and the take,
 * select, delete and next buttons each map to one presenter call. bind hides the select button for
 * non-editable fields and hides delete when there is no file.
 */
package com.belvania.fieldtrials.overview.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import app.picture.MeasurementEditor;
import app.valdalor.FieldView;
import app.valdalor.ObservationEditPresenter;
import com.belvania.fieldtrials.utils.ViewUtils;

import java.io.File;

public class ObservationEditPictureView extends ConstraintLayout implements FieldView {

    private final ImageView picture;
    private final Button delete;
    private final TextView hint;
    private final ImageButton showHelp;

    private final Button selectPicture;
    private ObservationEditPresenter presenter;

    public ObservationEditPictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Width is MATCH_PARENT (-1) and height is WRAP_CONTENT (-2).
        setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        inflate(context, R.layout.view_observation_edit_picture, this);

        picture = findViewById(R.id.picture);
        delete = findViewById(R.id.delete);
        showHelp = findViewById(R.id.show_help);
        selectPicture = findViewById(R.id.select_picture);
        hint = findViewById(R.id.hint);

        picture.setOnClickListener(v -> {
            if (presenter != null) {
                presenter.editPictures();
            }
        });
        findViewById(R.id.take_picture).setOnClickListener(v -> {
            if (presenter != null) {
                presenter.takePicture();
            }
        });
        selectPicture.setOnClickListener(v -> {
            if (presenter != null) {
                presenter.selectPicture();
            }
        });
        delete.setOnClickListener(v -> {
            if (presenter != null) {
                // Delete passes null as the value, which is how this view clears the picture.
                presenter.setText(null);
            }
        });
        findViewById(R.id.next).setOnClickListener(v -> {
            if (presenter != null) {
                presenter.focusNext();
            }
        });
    }

    @Override
    public void setCallback(ObservationEditPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void bind(MeasurementEditor edit) {
        hint.setText(edit.getLabel());
        File inputValue = edit.getFile();
        ViewUtils.setVisible(selectPicture, edit.isEditable());
        ViewUtils.setVisible(delete, inputValue != null);
        // With no file the placeholder icon is shown centred and unscaled.
        if (inputValue == null) {
            picture.setScaleType(ImageView.ScaleType.CENTER);
            picture.setImageResource(R.drawable.ic_insert_photo_b6b6b6_32dp);
        } else {
            Glide
                .with(FieldTrialsApplication.getInstance())
                .load(inputValue)
                .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(16)))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(picture);
        }
    }

    @Override
    public ImageButton getActionButton() {
        return showHelp;
    }

    @Override
    public ImageButton getSecondaryButton() {
        // This field has no secondary button.
        return null;
    }
}
