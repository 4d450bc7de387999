/*
 * Gives typed access to the view_video_fullscreen layout, whose children are inflated straight
 * into a caller-given parent. inflate adds them to that parent and then binds the parent itself,
 * so getRoot returns the parent rather than a new view. bind finds the app bar, two ImageButtons,
 * a FrameLayout and the video view by id in a fixed order and throws on the first that is missing.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.overview.edit.ResizableVideoView;

public final class ViewVideoFullscreenBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AppBarView appBar;

  @NonNull
  public final ImageButton firstButton;

  @NonNull
  public final ImageButton secondButton;

  @NonNull
  public final FrameLayout frame;

  @NonNull
  public final ResizableVideoView videoView;

  private ViewVideoFullscreenBinding(@NonNull View rootView, @NonNull AppBarView appBar,
      @NonNull ImageButton firstButton, @NonNull ImageButton secondButton,
      @NonNull FrameLayout frame, @NonNull ResizableVideoView videoView) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.firstButton = firstButton;
    this.secondButton = secondButton;
    this.frame = frame;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewVideoFullscreenBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A parent is required because the layout is inflated into it and the parent then serves as
    // the binding's root.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the result to parent, so no separate addView is needed.
    inflater.inflate(R.layout.view_video_fullscreen, parent);
    // bind runs on parent, so the children are searched under the parent, which also holds any
    // views it had before.
    return bind(parent);
  }

  @NonNull
  public static ViewVideoFullscreenBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    missingId: {
      // Order is app_bar, video_first_button, video_second_button, frame, video_view.
      id = R.id.app_bar;
      AppBarView appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.video_first_button;
      ImageButton firstButton = ViewBindings.findChildViewById(rootView, id);
      if (firstButton == null) {
        break missingId;
      }

      id = R.id.video_second_button;
      ImageButton secondButton = ViewBindings.findChildViewById(rootView, id);
      if (secondButton == null) {
        break missingId;
      }

      id = R.id.frame;
      FrameLayout frame = ViewBindings.findChildViewById(rootView, id);
      if (frame == null) {
        break missingId;
      }

      id = R.id.video_view;
      ResizableVideoView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      return new ViewVideoFullscreenBinding(rootView, appBar, firstButton, secondButton, frame,
          videoView);
    }
    // id is the one whose lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
