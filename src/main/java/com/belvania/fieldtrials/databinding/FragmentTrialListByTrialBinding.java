/*
 * Binds the fragment_trial_list_by_trial layout: it holds its message TextView, ProgressBar and
 * trialList RecyclerView, plus a bindable TrialListByTrialViewModel that a subclass's setViewModel
 * stores. The static inflate and bind factories resolve to ViewDataBinding.inflateInternal or bind
 * with R.layout.fragment_trial_list_by_trial. The overloads without a component use
 * DataBindingUtil's default component.
 */
package com.belvania.fieldtrials.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialListByTrialViewModel;

public abstract class FragmentTrialListByTrialBinding extends ViewDataBinding {
  @NonNull
  public final TextView message;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView trialList;

  /**
   * This field is protected so the subclass's setViewModel can write it. getViewModel returns it,
   * and it stays null until one is set.
   */
  @Bindable
  protected TrialListByTrialViewModel mViewModel;

  /**
   * The three views are assigned once here and never change. _localFieldCount is the number of
   * observed fields the subclass tracks.
   */
  protected FragmentTrialListByTrialBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView message, ProgressBar progressBar, RecyclerView trialList) {
    super(_bindingComponent, _root, _localFieldCount);
    this.message = message;
    this.progressBar = progressBar;
    this.trialList = trialList;
  }

  public abstract void setViewModel(@Nullable TrialListByTrialViewModel viewModel);

  @Nullable
  public TrialListByTrialViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentTrialListByTrialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentTrialListByTrialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // attachToRoot has the same meaning as for LayoutInflater: when true, the inflated layout is
    // added to root.
    return ViewDataBinding.<FragmentTrialListByTrialBinding>inflateInternal(inflater, R.layout.fragment_trial_list_by_trial, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentTrialListByTrialBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentTrialListByTrialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // There is no parent and the layout is not attached, so the caller must place the returned
    // root view itself.
    return ViewDataBinding.<FragmentTrialListByTrialBinding>inflateInternal(inflater, R.layout.fragment_trial_list_by_trial, null, false, component);
  }

  @NonNull
  public static FragmentTrialListByTrialBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentTrialListByTrialBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The view must be the root of a fragment_trial_list_by_trial layout for the cast to this type
    // to hold.
    return (FragmentTrialListByTrialBinding)bind(component, view, R.layout.fragment_trial_list_by_trial);
  }
}
