/*
 * Wraps an already-inflated root and exposes a caption TextView and a Button. bind finds each
 * child by id in order and throws a NullPointerException naming the first one that is absent.
 * There is no inflate method.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;

public final class ViewMmOverviewLinkWidgetBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final Button linkButton;

  @NonNull
  public final TextView linkText;

  /**
   * The parameters take linkText before linkButton, which is the reverse of the field order. The
   * call in bind follows this parameter order.
   */
  private ViewMmOverviewLinkWidgetBinding(@NonNull View rootView, @NonNull TextView linkText,
      @NonNull Button linkButton) {
    this.rootView = rootView;
    this.linkButton = linkButton;
    this.linkText = linkText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMmOverviewLinkWidgetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // linkText is looked up by R.id.labelText, an id that the picture, select and signature
      // bindings also look up.
      id = R.id.labelText;
      TextView linkText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (linkText == null) {
        break missingId;
      }

      id = R.id.linkButton;
      Button linkButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (linkButton == null) {
        break missingId;
      }

      return new ViewMmOverviewLinkWidgetBinding(rootView, linkText, linkButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
