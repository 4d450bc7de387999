/*
 * Binds the activity_create_dimension layout, an included toolbar plus a MaterialEditText and a
 * save button, to typed fields. inflate builds the view tree and passes it to bind, which checks
 * the children in order (toolbar, input, button) and throws a NullPointerException naming the
 * first one it cannot find.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.belvania.fieldtrials.R;

public final class ActivityCreateDimensionBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final MaterialEditText dimensionInput;

  public final Button saveButton;

  public final IncToolbarBinding toolbar;

  private ActivityCreateDimensionBinding(LinearLayout rootView, MaterialEditText dimensionInput,
      Button saveButton, IncToolbarBinding toolbar) {
    this.rootView = rootView;
    this.dimensionInput = dimensionInput;
    this.saveButton = saveButton;
    this.toolbar = toolbar;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityCreateDimensionBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityCreateDimensionBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToParent true adds the view explicitly and so needs a non-null parent; the
    // one-argument overload passes null and attaches nothing.
    View root = inflater.inflate(R.layout.activity_create_dimension, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityCreateDimensionBinding bind(View rootView) {
    // Resolve each required child in turn; the first missing id is reported.
    int id = 2131296375;
    View toolbar = ViewBindings.findChildViewById(rootView, 2131296375);
    if (toolbar != null) {
      // The toolbar is wrapped in IncToolbarBinding so callers reach its children through a nested
      // binding rather than a bare View.
      IncToolbarBinding binding_toolbar = IncToolbarBinding.bind(toolbar);
      id = 2131296842;
      // id was advanced just before this lookup. If the input is absent, the fall-through reports
      // the input's id, not the toolbar's.
      MaterialEditText dimensionInput = (MaterialEditText) ViewBindings.findChildViewById(rootView, 2131296842);
      if (dimensionInput != null) {
        id = 2131297008;
        Button saveButton = (Button) ViewBindings.findChildViewById(rootView, 2131297008);
        if (saveButton != null) {
          // The root is cast to LinearLayout, which throws ClassCastException if the layout's top
          // element is another type.
          return new ActivityCreateDimensionBinding((LinearLayout) rootView, dimensionInput,
              saveButton, binding_toolbar);
        }
      }
    }
    // This is reached only after a null lookup. id still holds that lookup's value, which
    // getResourceName turns into a readable name.
    String resourceName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
  }
}
