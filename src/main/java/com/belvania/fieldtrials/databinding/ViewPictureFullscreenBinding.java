/*
 * Binds a full-screen picture view made of an app bar and a zoomable PhotoView, both required.
 * Only bind is offered, so the caller supplies the inflated root. If either child is missing, bind
 * throws with that child's resource name.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.View;

import androidx.annotation.NonNull;

import com.github.chrisbanes.photoview.PhotoView;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;

public final class ViewPictureFullscreenBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AppBarView appBar;

  @NonNull
  public final PhotoView photoView;

  private ViewPictureFullscreenBinding(@NonNull View rootView, @NonNull AppBarView appBar,
      @NonNull PhotoView photoView) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.photoView = photoView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPictureFullscreenBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.app_bar;
      AppBarView appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      // The PhotoView is looked up under the image_view ID, so the field name and the layout ID
      // differ; renaming one does not rename the other.
      id = R.id.image_view;
      PhotoView photoView = ViewBindings.findChildViewById(rootView, id);
      if (photoView == null) {
        break missingId;
      }

      return new ViewPictureFullscreenBinding(rootView, appBar, photoView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
