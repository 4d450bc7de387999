/*
 * Holds a selection marker view and a caption text view for a search result row. bind looks both
 * up under the given root and throws, naming the first ID it cannot find.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBindings;
import androidx.viewbinding.ViewBinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;

public final class ViewObservationsSearchSelectionBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final View selectionView;

  @NonNull
  public final TextView textView;

  private ViewObservationsSearchSelectionBinding(@NonNull View rootView, @NonNull View selectionView,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.selectionView = selectionView;
    this.textView = textView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewObservationsSearchSelectionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.selectionView;
      // This is kept as a plain View with no cast, so any view type carrying R.id.selectionView is
      // accepted.
      View selectionView = ViewBindings.findChildViewById(rootView, id);
      if (selectionView == null) {
        break missingId;
      }

      // The search covers only the views under rootView, so views with R.id.itemText elsewhere in
      // the hierarchy are not matched.
      id = R.id.itemText;
      TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      return new ViewObservationsSearchSelectionBinding(rootView, selectionView, textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
