/*
 * Binds the fragment_trial_list layout: it holds the included toolbar binding, six included banner
 * bindings, the ViewPager2 and the TabLayout, plus a bindable TrialListPagerViewModel. The static
 * inflate and bind factories all end in ViewDataBinding.inflateInternal or bind with
 * R.layout.fragment_trial_list. The overloads without a component pass DataBindingUtil's default
 * component. FragmentTrialListBindingImpl supplies setViewModel and decides when the views
 * refresh.
 */
package com.belvania.fieldtrials.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialListPagerViewModel;

public abstract class FragmentTrialListBinding extends ViewDataBinding {
  /**
   * Each view and included binding is final and set once by the constructor.
   * FragmentTrialListBindingImpl passes them from its mapped bindings array, for example
   * appUpgradePanel from slot 7 and appbar from slot 1.
   */
  @NonNull
  public final ViewBannerBinding appUpgradePanel;

  @NonNull
  public final IncToolbarBinding appbar;

  @NonNull
  public final ViewBannerBinding bottomStatusPanel;

  @NonNull
  public final ViewPager2 pager;

  @NonNull
  public final ViewBannerBinding syncEnabledTrials;

  @NonNull
  public final ViewBannerBinding syncNewTrials;

  @NonNull
  public final ViewBannerBinding syncOldUpload;

  @NonNull
  public final ViewBannerBinding syncTrialsChanged;

  @NonNull
  public final TabLayout tabLayout;

  /**
   * This field is protected so the subclass's setViewModel can write it, and getViewModel returns
   * it as is. It stays null until a view model is set.
   */
  @Bindable
  protected TrialListPagerViewModel mViewModel;

  /**
   * _localFieldCount tells ViewDataBinding how many observed local fields to track. The subclass
   * passes 13, one for each onFieldChange case.
   */
  protected FragmentTrialListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ViewBannerBinding appUpgradePanel, IncToolbarBinding appbar,
      ViewBannerBinding bottomStatusPanel, ViewPager2 pager, ViewBannerBinding syncEnabledTrials,
      ViewBannerBinding syncNewTrials, ViewBannerBinding syncOldUpload,
      ViewBannerBinding syncTrialsChanged, TabLayout tabLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.appUpgradePanel = appUpgradePanel;
    this.appbar = appbar;
    this.bottomStatusPanel = bottomStatusPanel;
    this.pager = pager;
    this.syncEnabledTrials = syncEnabledTrials;
    this.syncNewTrials = syncNewTrials;
    this.syncOldUpload = syncOldUpload;
    this.syncTrialsChanged = syncTrialsChanged;
    this.tabLayout = tabLayout;
  }

  public abstract void setViewModel(@Nullable TrialListPagerViewModel viewModel);

  @Nullable
  public TrialListPagerViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentTrialListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // This is the same as the four-argument form, with DataBindingUtil's default binding
    // component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentTrialListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // This inflates fragment_trial_list into root, with attachToRoot meaning the same as for
    // LayoutInflater, and returns the binding built for the inflated views.
    return ViewDataBinding.<FragmentTrialListBinding>inflateInternal(inflater, R.layout.fragment_trial_list, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentTrialListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentTrialListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // The parent is null and attachToRoot is false, so the caller must add the returned root view
    // to a hierarchy itself.
    return ViewDataBinding.<FragmentTrialListBinding>inflateInternal(inflater, R.layout.fragment_trial_list, null, false, component);
  }

  @NonNull
  public static FragmentTrialListBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentTrialListBinding bind(@NonNull View view, @Nullable Object component) {
    // The view is expected to be the root of a fragment_trial_list inflation, and the cast assumes
    // the binding found for it is of this type.
    return (FragmentTrialListBinding)bind(component, view, R.layout.fragment_trial_list);
  }
}
