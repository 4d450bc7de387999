/*
 * Declares the data-binding class for the activity_qrreader layout, with a fragment container and
 * a RelativeLayout as final fields. Its static bind and inflate methods delegate to
 * ViewDataBinding, which builds the binding matching the layout id. The result is cast back to
 * this abstract type.
 */
package com.belvania.fieldtrials.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentContainerView;

import com.belvania.fieldtrials.R;

public abstract class ActivityQrreaderBinding extends ViewDataBinding {
  public final FragmentContainerView fragmentContainer;

  public final RelativeLayout rootLayout;

  /**
   * The constructor only stores the two views after the superclass has recorded the component, the
   * root and the local field count.
   */
  protected ActivityQrreaderBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FragmentContainerView fragmentContainer, RelativeLayout rootLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.fragmentContainer = fragmentContainer;
    this.rootLayout = rootLayout;
  }

  public static ActivityQrreaderBinding bind(View view, Object component) {
    // ViewDataBinding.bind picks the binding registered for the layout id. The cast assumes that
    // binding is an ActivityQrreaderBinding.
    return (ActivityQrreaderBinding)ViewDataBinding.bind(component, view, R.layout.activity_qrreader);
  }

  public static ActivityQrreaderBinding inflate(LayoutInflater inflater, Object component) {
    // The parent is null and attach is false, so the returned binding's root is not attached to
    // any view group; no overload here takes a parent.
    return (ActivityQrreaderBinding) ViewDataBinding.inflateInternal(inflater, R.layout.activity_qrreader, null,
        false, component);
  }

  /**
   * The overloads without a component pass the default binding component.
   */
  public static ActivityQrreaderBinding bind(View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static ActivityQrreaderBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }
}
