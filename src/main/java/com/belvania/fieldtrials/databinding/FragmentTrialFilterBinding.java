/*
 * Declares the binding for the trial filter screen: typed handles on the included toolbar, the
 * close button and four filter spinners, plus the TrialFilterViewModel they display. The concrete
 * subclass stores the view model in setViewModel and pushes its LiveData values into these views.
 * Every inflate and bind overload resolves the layout fragment_trial_filter and falls back to the
 * data binding default component when none is given.
 */
package com.belvania.fieldtrials.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.mvvm.ui.views.spinner.BindableSpinner;
import com.belvania.fieldtrials.mvvm.viewmodel.trialfilter.TrialFilterViewModel;

public abstract class FragmentTrialFilterBinding extends ViewDataBinding {
  @NonNull
  public final IncToolbarBinding appBar;

  @NonNull
  public final AppCompatButton close;

  @NonNull
  public final BindableSpinner selectCrop;

  @NonNull
  public final BindableSpinner selectCustomer;

  @NonNull
  public final BindableSpinner selectPartner;

  @NonNull
  public final BindableSpinner selectShowSyncEnabled;

  /**
   * Set by the subclass in setViewModel; it stays null until then, and getViewModel() returns it
   * as is.
   */
  @Bindable
  protected TrialFilterViewModel mViewModel;

  protected FragmentTrialFilterBinding(Object _bindingComponent, View _root, int _localFieldCount,
      IncToolbarBinding appBar, AppCompatButton close, BindableSpinner selectCrop,
      BindableSpinner selectCustomer, BindableSpinner selectPartner,
      BindableSpinner selectShowSyncEnabled) {
    super(_bindingComponent, _root, _localFieldCount);
    this.appBar = appBar;
    this.close = close;
    this.selectCrop = selectCrop;
    this.selectCustomer = selectCustomer;
    this.selectPartner = selectPartner;
    this.selectShowSyncEnabled = selectShowSyncEnabled;
  }

  /**
   * FragmentTrialFilterBindingImpl stores the model and schedules a rebind, so the views change on
   * the next binding pass, not during this call.
   */
  public abstract void setViewModel(@Nullable TrialFilterViewModel viewModel);

  @Nullable
  public TrialFilterViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentTrialFilterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentTrialFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentTrialFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    // inflateInternal inflates fragment_trial_filter and returns the binding created for it,
    // attaching to the parent only when attachToParent is true.
    return ViewDataBinding.<FragmentTrialFilterBinding>inflateInternal(inflater, R.layout.fragment_trial_filter, parent, attachToParent, component);
  }

  @NonNull
  @Deprecated
  public static FragmentTrialFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentTrialFilterBinding>inflateInternal(inflater, R.layout.fragment_trial_filter, null, false, component);
  }

  /**
   * Casts whatever binding bind(component, view, layoutId) produces for this layout.
   */
  public static FragmentTrialFilterBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentTrialFilterBinding bind(@NonNull View view, @Nullable Object component) {
    return (FragmentTrialFilterBinding)bind(component, view, R.layout.fragment_trial_filter);
  }
}
