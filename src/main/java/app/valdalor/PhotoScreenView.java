/*
 * Full-screen viewer that inflates an app bar above a zoomable PhotoView and loads one image file
 * into it under a given title. getAppBar exposes the bar so that a controller can attach
 * navigation to it.
 */
package app.valdalor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.chrisbanes.photoview.PhotoView;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;

import java.io.File;

public class PhotoScreenView extends LinearLayout {
    private final PhotoView photoView;
    private final AppBarView appBar;

    public PhotoScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        View.inflate(context, R.layout.view_photo_screen, this);
        appBar = findViewById(R.id.appbar);
        photoView = findViewById(R.id.image);
    }

    public void showPhoto(String title, File file) {
        appBar.setTitle(title);
        // The disk cache is skipped, so the file is decoded anew on each call instead of being
        // read from a cached copy.
        Glide.with(getContext())
                .load(file)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(photoView);
    }

    public AppBarView getAppBar() {
        return appBar;
    }
}
