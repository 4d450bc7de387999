/*
 * Binds the trials filter layout: a LinearLayout root with a nested toolbar binding, a close
 * button, two LinearLayout containers and three SelectionOptionSpinners. bind looks these up by id
 * in field order, building the toolbar binding as soon as app_bar is found, and stops at the first
 * missing id with a NullPointerException naming it. inflate creates the view and always routes
 * through bind, so every returned binding has all seven fields set.
 */
package com.belvania.fieldtrials.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.views.widgets.SelectionOptionSpinner;

public final class ViewTrialsFiltersBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The binding built over the app_bar view by IncToolbarBinding.bind, not the view itself.
   */
  @NonNull
  public final IncToolbarBinding appBar;

  @NonNull
  public final AppCompatButton close;

  @NonNull
  public final LinearLayout customerContainer;

  @NonNull
  public final LinearLayout partnerContainer;

  @NonNull
  public final SelectionOptionSpinner selectCrop;

  @NonNull
  public final SelectionOptionSpinner selectCustomer;

  @NonNull
  public final SelectionOptionSpinner selectPartner;

  private ViewTrialsFiltersBinding(@NonNull LinearLayout rootView,
      @NonNull IncToolbarBinding appBar, @NonNull AppCompatButton close,
      @NonNull LinearLayout customerContainer, @NonNull LinearLayout partnerContainer,
      @NonNull SelectionOptionSpinner selectCrop, @NonNull SelectionOptionSpinner selectCustomer,
      @NonNull SelectionOptionSpinner selectPartner) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.close = close;
    this.customerContainer = customerContainer;
    this.partnerContainer = partnerContainer;
    this.selectCrop = selectCrop;
    this.selectCustomer = selectCustomer;
    this.selectPartner = selectPartner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTrialsFiltersBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root is left detached and takes no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTrialsFiltersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced to false so the returned view is the LinearLayout root, not parent; the
    // addView below attaches it and needs parent non-null.
    View root = inflater.inflate(R.layout.view_trials_filters, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTrialsFiltersBinding bind(@NonNull View rootView) {
    // On a missing view, breaks out with that view's id left in `id`.
    int id;
    missingId: {
      // Lookup order decides the error: if close and select_crop are both missing, the break
      // happens with id set to R.id.close.
      id = R.id.app_bar;
      View appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }
      // Built before close and the rest are checked, so it exists even when a later lookup breaks
      // out.
      IncToolbarBinding binding_appBar = IncToolbarBinding.bind(appBar);

      id = R.id.close;
      AppCompatButton close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.customer_container;
      LinearLayout customerContainer = ViewBindings.findChildViewById(rootView, id);
      if (customerContainer == null) {
        break missingId;
      }

      id = R.id.partner_container;
      LinearLayout partnerContainer = ViewBindings.findChildViewById(rootView, id);
      if (partnerContainer == null) {
        break missingId;
      }

      id = R.id.select_crop;
      SelectionOptionSpinner selectCrop = ViewBindings.findChildViewById(rootView, id);
      if (selectCrop == null) {
        break missingId;
      }

      id = R.id.select_customer;
      SelectionOptionSpinner selectCustomer = ViewBindings.findChildViewById(rootView, id);
      if (selectCustomer == null) {
        break missingId;
      }

      id = R.id.select_partner;
      SelectionOptionSpinner selectPartner = ViewBindings.findChildViewById(rootView, id);
      if (selectPartner == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast; the nested toolbar binding takes the
      // app_bar slot.
      return new ViewTrialsFiltersBinding((LinearLayout) rootView, binding_appBar, close,
          customerContainer, partnerContainer, selectCrop, selectCustomer, selectPartner);
    }
    // Only reached by a break; id names the first view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
