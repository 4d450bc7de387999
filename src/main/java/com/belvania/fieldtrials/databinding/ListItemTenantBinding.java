/*
 * Binds the list_item_tenant row: a LinearLayout root with a single tenant Button child. inflate
 * creates the row and bind looks up the button by id. bind returns the binding if the button is
 * found and otherwise throws with its resource name.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;

/**
 * A view binding class for the list_item_tenant layout.
 */
public final class ListItemTenantBinding implements ViewBinding {

  @NonNull
  private final LinearLayout rootView;

   @NonNull
   public final Button tenantButton;

  private ListItemTenantBinding(
      @NonNull LinearLayout rootView,
      @NonNull Button tenantButton) {
    this.rootView = rootView;
    this.tenantButton = tenantButton;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemTenantBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the row stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemTenantBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached; with attachToParent true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.list_item_tenant, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemTenantBinding bind(@NonNull View rootView) {
      int id;
      missingId: {
        id = R.id.tenantButton;
        // Null means no child has this id; a child of another type throws ClassCastException on
        // assignment.
        Button tenantButton = ViewBindings.findChildViewById(rootView, id);
        if (tenantButton == null) {
          break missingId;
        }

        // The root must be a LinearLayout for this cast.
        return new ListItemTenantBinding((LinearLayout) rootView, tenantButton);
      }
      // With a single lookup, any failure reports the tenant button's id.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
