/*
 * Holds direct references to the children of the select-tenant layout, so callers reach them
 * without repeated lookups. Both inflate overloads load the layout and pass its root to bind. bind
 * resolves each required child by id and either builds the holder or throws when a child is
 * absent. The toolbar area is wrapped in its own IncToolbarBinding, so its children are reached
 * through that binding rather than through fields here. Every reference is final and set once, and
 * the class keeps no other state.
 */
package com.belvania.fieldtrials.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvania.fieldtrials.R;

/**
 * Only bind calls the private constructor, so every instance has passed all the child checks.
 */
public final class ActivitySelectTenantBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, which returns it typed as RelativeLayout to meet the ViewBinding
   * contract.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Refers to the same object as rootView, because bind stores the root itself here instead of
   * looking up a child.
   */
  @NonNull
  public final RelativeLayout contentLayout;

  @NonNull
  public final Button actionButton;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout tenantListLayout;

  @NonNull
  public final RelativeLayout emptyStateLayout;

  /**
   * Built from the view whose id is appBar; no separate toolbar id is looked up.
   */
  @NonNull
  public final IncToolbarBinding toolbarBinding;

  @NonNull
  public final RecyclerView tenantList;

  /**
   * Filled from the ids title, emptyText and messageText, in that order.
   */
  @NonNull
  public final TextView titleText, emptyText, messageText;

  private ActivitySelectTenantBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout contentLayout, @NonNull IncToolbarBinding toolbarBinding,
      @NonNull Button actionButton, @NonNull TextView titleText, @NonNull ProgressBar progressBar,
      @NonNull LinearLayout tenantListLayout, @NonNull TextView emptyText,
      @NonNull TextView messageText, @NonNull RelativeLayout emptyStateLayout,
      @NonNull RecyclerView tenantList) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.toolbarBinding = toolbarBinding;
    this.actionButton = actionButton;
    this.titleText = titleText;
    this.progressBar = progressBar;
    this.tenantListLayout = tenantListLayout;
    this.emptyText = emptyText;
    this.messageText = messageText;
    this.emptyStateLayout = emptyStateLayout;
    this.tenantList = tenantList;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySelectTenantBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container until a caller
    // adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySelectTenantBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching: the parent only supplies layout params, and the
    // root is added by hand below.
    View root = inflater.inflate(R.layout.activity_select_tenant, parent, false);
    // With attachToParent true the parent must not be null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Returns a new holder on success. On the first missing child it throws NullPointerException
   * whose message ends with the full resource name of that id; for example, an absent toolbar area
   * reports appBar. A root that is not a RelativeLayout fails earlier, with ClassCastException.
   */
  @NonNull
  public static ActivitySelectTenantBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its id.
    int id;
    // A break out of this labeled block skips the return and leaves id holding the id that was not
    // found.
    missingId: {
      RelativeLayout contentLayout = (RelativeLayout) rootView;

      id = R.id.appBar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The toolbar's own binding is made from the found view before the remaining lookups run.
      IncToolbarBinding toolbarBinding = IncToolbarBinding.bind(toolbar);

      id = R.id.actionButton;
      Button actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.title;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tenantListLayout;
      LinearLayout tenantListLayout = ViewBindings.findChildViewById(rootView, id);
      if (tenantListLayout == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.emptyStateLayout;
      RelativeLayout emptyStateLayout = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateLayout == null) {
        break missingId;
      }

      id = R.id.tenant_list;
      RecyclerView tenantList = ViewBindings.findChildViewById(rootView, id);
      if (tenantList == null) {
        break missingId;
      }

      return new ActivitySelectTenantBinding((RelativeLayout) rootView, contentLayout,
          toolbarBinding, actionButton, titleText, progressBar, tenantListLayout, emptyText,
          messageText, emptyStateLayout, tenantList);
    }
    // Turns the numeric id into its package-qualified resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
