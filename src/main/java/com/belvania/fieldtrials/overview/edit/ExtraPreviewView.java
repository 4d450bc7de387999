/*
 * Shows a compact preview of an observation's pictures: up to two thumbnails, a "+n" count for the
 * rest and the first picture's comment, or an empty image when there are none. bind fills it from
 * a PictureEditor. Once setListener has supplied a presenter, a tap on any part calls its
 * openExtraEdit.
 */
package com.belvania.fieldtrials.overview.edit;

import app.picture.PictureEditor;
import app.valdalor.ObservationEditPresenter;
import com.belvania.fieldtrials.utils.ViewUtils;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.belvania.fieldtrials.R;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.io.File;
import java.util.Locale;

import com.bumptech.glide.request.RequestOptions;

//Preview Image View
public class ExtraPreviewView extends LinearLayout {
    private final ImageView firstPhoto;
    private final ImageView secondPhoto;
    private final TextView nameText;
    private final TextView countText;
    /**
     * Null until setListener; taps are ignored while it is null.
     */
    private ObservationEditPresenter listener;

    public ExtraPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(HORIZONTAL);
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.setGravity(Gravity.CENTER_VERTICAL);
        inflate(context, R.layout.trials_edit_extra_preview, this);
        this.firstPhoto = this.findViewById(R.id.first_photo);
        this.secondPhoto = this.findViewById(R.id.second_photo);
        this.countText = this.findViewById(R.id.count_text);
        this.nameText = this.findViewById(R.id.name_text);
        // Every part, the empty image included, opens the same editor.
        this.findViewById(R.id.empty_image).setOnClickListener(this::onPreviewClick);
        this.firstPhoto.setOnClickListener(this::onPreviewClick);
        this.secondPhoto.setOnClickListener(this::onPreviewClick);
        this.countText.setOnClickListener(this::onPreviewClick);
        this.nameText.setOnClickListener(this::onPreviewClick);
    }

    /**
     * Center-crops, then rounds the corners with a 16-pixel radius, and keeps these files out of
     * Glide's disk cache.
     */
    private void loadImage(File file, ImageView target) {
        ((RequestBuilder) ((RequestBuilder) Glide.with(target.getContext())
                .load(file)
                .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(16)))
        )
                .diskCacheStrategy(DiskCacheStrategy.NONE))
                .into(target);
    }


    private void onPreviewClick(View view) {
        if (listener != null) listener.openExtraEdit();
    }

    void setListener(ObservationEditPresenter listener) {
        this.listener = listener;
    }

    /**
     * A null editor leaves the preview showing whatever it showed before.
     */
    void bind(PictureEditor measurement) {
        if (measurement != null) {
            // Each direct child is toggled: only the empty image shows for an empty picture, and
            // every other child shows otherwise.
            for (int i = 0; i < this.getChildCount(); ++i) {
                View childView = this.getChildAt(i);
                if (measurement.isEmptyPicture()) {
                    ViewUtils.setVisible(childView, childView.getId() == R.id.empty_image);
                } else {
                    ViewUtils.setVisible(childView, childView.getId() != R.id.empty_image);
                }
            }

            if (!measurement.isEmptyPicture()) {
                // These checks come after the loop, which has just made every non-empty child
                // visible, and narrow it to what the count needs; for example, 5 pictures show
                // both thumbnails and "+3".
                int pictureCount = measurement.countNonEmpty();
                ViewUtils.setVisible(this.firstPhoto, pictureCount >= 1);
                ViewUtils.setVisible(this.secondPhoto, pictureCount >= 2);
                ViewUtils.setVisible(this.countText, pictureCount >= 3);
                if (pictureCount >= 1) {
                    this.loadImage(measurement.getFileByIndex(0), this.firstPhoto);
                }

                if (pictureCount >= 2) {
                    this.loadImage(measurement.getFileByIndex(1), this.secondPhoto);
                }

                // The text is set for any count but shown only from 3 up, so with 1 picture it
                // reads "+-1" while hidden.
                this.countText.setText(String.format(Locale.getDefault(), "+%d", pictureCount - 2));
                this.nameText.setText(measurement.getComment(0));
            }

        }
    }
}
