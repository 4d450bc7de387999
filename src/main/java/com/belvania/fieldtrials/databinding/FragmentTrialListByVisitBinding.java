/*
 * Declares the binding type for the visit list screen: final references to its switch, message
 * text, progress bar and recycler, plus a bindable view model that a subclass sets through
 * setViewModel. The static inflate and bind factories all resolve to the
 * fragment_trial_list_by_visit layout. The overloads without a component pass DataBindingUtil's
 * default component to the deprecated Object-typed versions, which call
 * ViewDataBinding.inflateInternal or bind. Use inflate to create the views and bind to attach to a
 * view that is already inflated.
 */
package com.belvania.fieldtrials.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialListByVisitViewModel;

public abstract class FragmentTrialListByVisitBinding extends ViewDataBinding {
  @NonNull
  public final SwitchCompat excludeDoneSwitch;

  @NonNull
  public final TextView message;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView trialList;

  /**
   * Written only by the subclass's setViewModel; getViewModel returns it as is, so it is null
   * until a view model is set.
   */
  @Bindable
  protected TrialListByVisitViewModel mViewModel;

  /**
   * The view references are stored exactly as passed, so the subclass must hand them over in this
   * parameter order.
   */
  protected FragmentTrialListByVisitBinding(Object _bindingComponent, View _root,
      int _localFieldCount, SwitchCompat excludeDoneSwitch, TextView message, ProgressBar progressBar,
      RecyclerView trialList) {
    super(_bindingComponent, _root, _localFieldCount);
    this.excludeDoneSwitch = excludeDoneSwitch;
    this.message = message;
    this.progressBar = progressBar;
    this.trialList = trialList;
  }

  public abstract void setViewModel(@Nullable TrialListByVisitViewModel viewModel);

  @Nullable
  public TrialListByVisitViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentTrialListByVisitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Creates the views under the given parent and attaches them to it only when attachToRoot is
    // true.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static FragmentTrialListByVisitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The layout id pins this factory to fragment_trial_list_by_visit, whatever binding the
    // component supplies.
    return ViewDataBinding.<FragmentTrialListByVisitBinding>inflateInternal(inflater, R.layout.fragment_trial_list_by_visit, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentTrialListByVisitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static FragmentTrialListByVisitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflating with no parent and no attach gives a detached view tree, so no layout params from
    // a parent are applied to the root.
    return ViewDataBinding.<FragmentTrialListByVisitBinding>inflateInternal(inflater, R.layout.fragment_trial_list_by_visit, null, false, component);
  }

  @NonNull
  public static FragmentTrialListByVisitBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static FragmentTrialListByVisitBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast relies on the view having been inflated from fragment_trial_list_by_visit.
    return (FragmentTrialListByVisitBinding)bind(component, view, R.layout.fragment_trial_list_by_visit);
  }
}
