/*
 * Lays out a full-screen picture page: an app bar above a zoomable PhotoView. update sets the
 * title and loads the picture from a file with Glide.
 */
package com.belvania.fieldtrials.overview.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.chrisbanes.photoview.PhotoView;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;

import java.io.File;

public class PictureFullscreenView extends LinearLayout {

    private final AppBarView appBar;
    private final PhotoView picture;

    public PictureFullscreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        inflate(context, R.layout.view_picture_fullscreen, this);
        appBar = findViewById(R.id.app_bar);
        picture = findViewById(R.id.picture);
    }

    public void update(String title, File pictureFile) {
        appBar.setTitle(title);
        // Glide is bound to this view's context, and its disk cache is skipped for this file.
        Glide.with(getContext())
                .load(pictureFile)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(picture);
    }

    public AppBarView getAppBar() {
        return appBar;
    }
}
