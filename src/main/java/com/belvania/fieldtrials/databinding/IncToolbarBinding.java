/*
 * Declares the data-binding contract for the inc_toolbar layout and exposes its app bar, tab
 * layout and toolbar as final fields, set once by the constructor. setViewModel is left to a
 * subclass; FragmentSendFeedbackBindingImpl calls it with the toolbar LiveData's current value,
 * which can be null.
 */
package com.belvania.fieldtrials.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.belvania.fieldtrials.R;

import toolbar.ToolbarViewModel;

public abstract class IncToolbarBinding extends ViewDataBinding {
  public final AppBarLayout appBar;

  public final TabLayout tabLayout;

  public final Toolbar toolbar;

  /**
   * Readable by subclasses and by classes in this package; this class declares no getter for it.
   */
  protected ToolbarViewModel mViewModel;

  protected IncToolbarBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppBarLayout appBar, TabLayout tabLayout, Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.appBar = appBar;
    this.tabLayout = tabLayout;
    this.toolbar = toolbar;
  }

  public abstract void setViewModel(ToolbarViewModel viewModel);

  public static IncToolbarBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  public static IncToolbarBinding inflate(LayoutInflater inflater,
      Object component) {
    // Inflates detached: no parent is given and attachToRoot is false.
    return ViewDataBinding.<IncToolbarBinding>inflateInternal(inflater, R.layout.inc_toolbar, null, false, component);
  }

  public static IncToolbarBinding bind(View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static IncToolbarBinding bind(View view, Object component) {
    // The base bind's general result for the inc_toolbar layout id is cast to this type.
    return (IncToolbarBinding)bind(component, view, R.layout.inc_toolbar);
  }
}
