/*
 * Binds a RelativeLayout row that holds two icons and two text views, each looked up by id. Both
 * inflate overloads load the row layout and pass its root to bind. bind resolves the four children
 * in a fixed order, then casts the root and builds the binding, so every public field is non-null
 * once an instance exists. A missing child aborts with a NullPointerException naming that child's
 * id rather than yielding a half-filled binding.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;

public final class ViewMmSpinnerWidgetOptionBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView leadingIcon;

  @NonNull
  public final ImageView trailingIcon;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView subtitleText;

  /**
   * Private so that instances come only from bind, which checks every argument before calling
   * this.
   */
  private ViewMmSpinnerWidgetOptionBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView leadingIcon, @NonNull ImageView trailingIcon,
      @NonNull TextView titleText, @NonNull TextView subtitleText) {
    this.rootView = rootView;
    this.leadingIcon = leadingIcon;
    this.trailingIcon = trailingIcon;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMmSpinnerWidgetOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMmSpinnerWidgetOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false gives the row layout params derived from parent without
    // adding it. When attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.view_mm_spinner_widget_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMmSpinnerWidgetOptionBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    // The labelled block lets any failed lookup jump straight to the error code after it. At that
    // point id still holds the id that was just tried.
    missingId: {
      id = R.id.leading_icon;
      ImageView leadingIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (leadingIcon == null) {
        break missingId;
      }

      id = R.id.trailing_icon;
      ImageView trailingIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (trailingIcon == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.subtitle_text;
      TextView subtitleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      // Reached only after all four lookups succeed. A root that is not a RelativeLayout fails
      // here with ClassCastException.
      return new ViewMmSpinnerWidgetOptionBinding((RelativeLayout) rootView, leadingIcon,
          trailingIcon, titleText, subtitleText);
    }
    // getResourceName turns the int id into its full resource name. For example, if trailing_icon
    // is absent, the message ends in ":id/trailing_icon" rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
