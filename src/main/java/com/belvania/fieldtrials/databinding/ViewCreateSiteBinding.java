/*
 * Holds typed references to the views of the view_create_site layout so callers reach them through
 * fields instead of repeated id lookups. inflate creates the layout and passes its root to bind,
 * which resolves each child id in a fixed order and builds the binding with all sixteen child
 * references; if any lookup returns null it throws a NullPointerException naming that id. The
 * toolbar is the one member that is itself a binding: the view found under R.id.appBar is wrapped
 * by IncToolbarBinding.bind. All fields are final and set once in the private constructor, so a
 * binding never changes after bind returns.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.views.widgets.SelectionOptionSpinner;

public final class ViewCreateSiteBinding implements ViewBinding {
  /**
   * Kept private and handed out only through getRoot; bind casts the root it receives to
   * LinearLayout before calling the constructor, so the root must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds the binding built from the child with id R.id.appBar rather than the raw view, so the
   * toolbar's own children are reached through this object.
   */
  @NonNull
  public final IncToolbarBinding toolbar;

  @NonNull
  public final SelectionOptionSpinner firstSpinner;

  @NonNull
  public final LinearLayout firstSpinnerLayout;

  @NonNull
  public final TextView firstSpinnerText;

  @NonNull
  public final SelectionOptionSpinner secondSpinner;

  @NonNull
  public final LinearLayout secondSpinnerLayout;

  @NonNull
  public final EditText siteNameEdit;

  @NonNull
  public final LinearLayout thirdSpinnerLayout;

  @NonNull
  public final TextView thirdSpinnerText;

  @NonNull
  public final EditText siteDescriptionEdit;

  @NonNull
  public final TextView siteDescriptionText;

  @NonNull
  public final SelectionOptionSpinner thirdSpinner;

  @NonNull
  public final LinearLayout fourthSpinnerLayout;

  @NonNull
  public final AppCompatButton saveButton;

  @NonNull
  public final SelectionOptionSpinner lastSpinner;

  @NonNull
  public final TextView lastSpinnerText;

  /**
   * Private, so instances come only from bind, which has already checked every lookup; the
   * constructor itself stores the arguments without checking them.
   */
  private ViewCreateSiteBinding(@NonNull LinearLayout rootView, @NonNull IncToolbarBinding toolbar,
      @NonNull SelectionOptionSpinner firstSpinner, @NonNull LinearLayout firstSpinnerLayout,
      @NonNull TextView firstSpinnerText, @NonNull SelectionOptionSpinner secondSpinner,
      @NonNull LinearLayout secondSpinnerLayout, @NonNull EditText siteNameEdit,
      @NonNull LinearLayout thirdSpinnerLayout, @NonNull TextView thirdSpinnerText,
      @NonNull EditText siteDescriptionEdit, @NonNull TextView siteDescriptionText,
      @NonNull SelectionOptionSpinner thirdSpinner, @NonNull LinearLayout fourthSpinnerLayout,
      @NonNull AppCompatButton saveButton, @NonNull SelectionOptionSpinner lastSpinner,
      @NonNull TextView lastSpinnerText) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.firstSpinner = firstSpinner;
    this.firstSpinnerLayout = firstSpinnerLayout;
    this.firstSpinnerText = firstSpinnerText;
    this.secondSpinner = secondSpinner;
    this.secondSpinnerLayout = secondSpinnerLayout;
    this.siteNameEdit = siteNameEdit;
    this.thirdSpinnerLayout = thirdSpinnerLayout;
    this.thirdSpinnerText = thirdSpinnerText;
    this.siteDescriptionEdit = siteDescriptionEdit;
    this.siteDescriptionText = siteDescriptionText;
    this.thirdSpinner = thirdSpinner;
    this.fourthSpinnerLayout = fourthSpinnerLayout;
    this.saveButton = saveButton;
    this.lastSpinner = lastSpinner;
    this.lastSpinnerText = lastSpinnerText;
  }

  /**
   * Narrows the ViewBinding return type to LinearLayout so callers can use LinearLayout methods
   * without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent the root has no container to build its layout params from, and it is not
   * attached anywhere; the caller must add getRoot() to a hierarchy.
   */
  @NonNull
  public static ViewCreateSiteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCreateSiteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build the root's layout params; attaching is
    // done separately below because an attaching inflate returns the parent, not the layout's own
    // root.
    View root = inflater.inflate(R.layout.view_create_site, parent, false);
    // When attachToParent is true the parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCreateSiteBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // The labeled block lets each failed lookup jump to the error path with break; only a complete
    // set of views reaches the return inside it.
    missingId: {
      // id is assigned before each lookup so that after a break it still holds the id that failed;
      // with appBar absent, the message ends in id/appBar.
      id = R.id.appBar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      IncToolbarBinding binding_toolbar = IncToolbarBinding.bind(toolbar);

      // Lookups run in this fixed order and the first null ends the search: if both siteNameEdit
      // and saveButton were absent, only siteNameEdit would be reported.
      id = R.id.firstSpinner;
      SelectionOptionSpinner firstSpinner = ViewBindings.findChildViewById(rootView, id);
      if (firstSpinner == null) {
        break missingId;
      }

      id = R.id.firstSpinnerLayout;
      LinearLayout firstSpinnerLayout = ViewBindings.findChildViewById(rootView, id);
      if (firstSpinnerLayout == null) {
        break missingId;
      }

      id = R.id.firstSpinnerText;
      TextView firstSpinnerText = ViewBindings.findChildViewById(rootView, id);
      if (firstSpinnerText == null) {
        break missingId;
      }

      id = R.id.secondSpinner;
      SelectionOptionSpinner secondSpinner = ViewBindings.findChildViewById(rootView, id);
      if (secondSpinner == null) {
        break missingId;
      }

      id = R.id.secondSpinnerLayout;
      LinearLayout secondSpinnerLayout = ViewBindings.findChildViewById(rootView, id);
      if (secondSpinnerLayout == null) {
        break missingId;
      }

      id = R.id.siteNameEdit;
      EditText siteNameEdit = ViewBindings.findChildViewById(rootView, id);
      if (siteNameEdit == null) {
        break missingId;
      }

      id = R.id.thirdSpinnerLayout;
      LinearLayout thirdSpinnerLayout = ViewBindings.findChildViewById(rootView, id);
      if (thirdSpinnerLayout == null) {
        break missingId;
      }

      id = R.id.thirdSpinnerText;
      TextView thirdSpinnerText = ViewBindings.findChildViewById(rootView, id);
      if (thirdSpinnerText == null) {
        break missingId;
      }

      id = R.id.siteDescriptionEdit;
      EditText siteDescriptionEdit = ViewBindings.findChildViewById(rootView, id);
      if (siteDescriptionEdit == null) {
        break missingId;
      }

      id = R.id.siteDescriptionText;
      TextView siteDescriptionText = ViewBindings.findChildViewById(rootView, id);
      if (siteDescriptionText == null) {
        break missingId;
      }

      id = R.id.thirdSpinner;
      SelectionOptionSpinner thirdSpinner = ViewBindings.findChildViewById(rootView, id);
      if (thirdSpinner == null) {
        break missingId;
      }

      id = R.id.fourthSpinnerLayout;
      LinearLayout fourthSpinnerLayout = ViewBindings.findChildViewById(rootView, id);
      if (fourthSpinnerLayout == null) {
        break missingId;
      }

      id = R.id.saveButton;
      AppCompatButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.lastSpinner;
      SelectionOptionSpinner lastSpinner = ViewBindings.findChildViewById(rootView, id);
      if (lastSpinner == null) {
        break missingId;
      }

      id = R.id.lastSpinnerText;
      TextView lastSpinnerText = ViewBindings.findChildViewById(rootView, id);
      if (lastSpinnerText == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups found a view, so every field of the new binding is
      // non-null.
      return new ViewCreateSiteBinding((LinearLayout) rootView, binding_toolbar, firstSpinner,
          firstSpinnerLayout, firstSpinnerText, secondSpinner, secondSpinnerLayout, siteNameEdit,
          thirdSpinnerLayout, thirdSpinnerText, siteDescriptionEdit, siteDescriptionText,
          thirdSpinner, fourthSpinnerLayout, saveButton, lastSpinner, lastSpinnerText);
    }
    // Runs only after a break, using the id left by the step that failed.
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName gives the full package:type/entry form. For example: "Missing required view
    // with ID: com.belvania.fieldtrials:id/siteNameEdit".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
