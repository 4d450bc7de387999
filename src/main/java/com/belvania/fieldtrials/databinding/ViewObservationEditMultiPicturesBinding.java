/*
 * Holds typed references to the eight required child views of a multi-picture observation editor
 * and builds them from a root view that has already been inflated. Callers pass the root to bind.
 * It looks up each view by ID in a fixed order and either returns a binding whose fields are all
 * non-null or throws, naming the first ID it could not find. The instance keeps the root for
 * getRoot and exposes the children as public final fields, so nothing about the binding changes
 * after construction.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBindings;
import androidx.viewbinding.ViewBinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;

public final class ViewObservationEditMultiPicturesBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final TextView textView;

  @NonNull
  public final LinearLayout layout;

  /**
   * This field is filled from R.id.picturesRecyclerView, an ID whose name differs from the field,
   * so the layout must keep that ID for bind to succeed.
   */
  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final Button firstButton;

  @NonNull
  public final ImageButton firstImageButton;

  @NonNull
  public final Button secondButton;

  @NonNull
  public final ImageButton secondImageButton;

  /**
   * The constructor is private, so the only way to get an instance is through bind, which has
   * already checked every argument for null.
   */
  private ViewObservationEditMultiPicturesBinding(@NonNull View rootView,
      @NonNull Guideline guideline, @NonNull TextView textView, @NonNull LinearLayout layout,
      @NonNull RecyclerView recyclerView, @NonNull Button firstButton,
      @NonNull ImageButton firstImageButton, @NonNull Button secondButton,
      @NonNull ImageButton secondImageButton) {
    this.rootView = rootView;
    this.guideline = guideline;
    this.textView = textView;
    this.layout = layout;
    this.recyclerView = recyclerView;
    this.firstButton = firstButton;
    this.firstImageButton = firstImageButton;
    this.secondButton = secondButton;
    this.secondImageButton = secondImageButton;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewObservationEditMultiPicturesBinding bind(@NonNull View rootView) {
    // This is declared outside the labelled block so that after a break it still holds the ID of
    // the lookup that failed. Each step assigns it before searching, which also makes it
    // definitely assigned when the throw is reached.
    int id;
    // Any lookup that returns null breaks out of this block, so the return at its end is reached
    // only when all eight views were found.
    missingId: {
      id = R.id.guideline;
      Guideline guideline = (Guideline) ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.layout;
      LinearLayout layout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (layout == null) {
        break missingId;
      }

      id = R.id.picturesRecyclerView;
      RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.firstButton;
      Button firstButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (firstButton == null) {
        break missingId;
      }

      id = R.id.firstImageButton;
      ImageButton firstImageButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (firstImageButton == null) {
        break missingId;
      }

      id = R.id.secondButton;
      Button secondButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (secondButton == null) {
        break missingId;
      }

      id = R.id.secondImageButton;
      ImageButton secondImageButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (secondImageButton == null) {
        break missingId;
      }

      return new ViewObservationEditMultiPicturesBinding(rootView, guideline, textView, layout,
          recyclerView, firstButton, firstImageButton, secondButton, secondImageButton);
    }
    // Turns the numeric ID into its resource name, in the package:type/entry form, so the message
    // says which view the layout lacks. Because the checks run in order, only the first missing
    // view is named: if both textView and layout are absent, only textView is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
