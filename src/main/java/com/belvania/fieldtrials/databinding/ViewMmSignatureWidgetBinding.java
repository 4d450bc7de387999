/*
 * Inflates the view_mm_signature_widget layout, or wraps a root that is already inflated, and
 * exposes a LinearLayout, a caption TextView and an ImageView. Both inflate overloads attach only
 * on request and then call bind. bind looks up the three children in a fixed order and throws a
 * NullPointerException naming the first missing id.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;

public final class ViewMmSignatureWidgetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView captionText;

  @NonNull
  public final LinearLayout drawingView;

  @NonNull
  public final ImageView signatureView;

  /**
   * The parameter order is drawingView, captionText, signatureView, which follows the lookups in
   * bind rather than the field declaration order.
   */
  private ViewMmSignatureWidgetBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout drawingView, @NonNull TextView captionText,
      @NonNull ImageView signatureView) {
    this.rootView = rootView;
    this.captionText = captionText;
    this.drawingView = drawingView;
    this.signatureView = signatureView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMmSignatureWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMmSignatureWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches to the parent. The attach happens below only when attachToParent is
    // true, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.view_mm_signature_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMmSignatureWidgetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // drawingView must be a LinearLayout or a subclass, or the cast throws ClassCastException.
      id = R.id.drawingView;
      LinearLayout drawingView = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (drawingView == null) {
        break missingId;
      }

      // captionText is looked up by R.id.labelText and signatureView by R.id.pictureView, which
      // are the id names the picture widget binding also uses.
      id = R.id.labelText;
      TextView captionText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (captionText == null) {
        break missingId;
      }

      id = R.id.pictureView;
      ImageView signatureView = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (signatureView == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the layout's root is a LinearLayout.
      return new ViewMmSignatureWidgetBinding((LinearLayout) rootView, drawingView, captionText,
          signatureView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
