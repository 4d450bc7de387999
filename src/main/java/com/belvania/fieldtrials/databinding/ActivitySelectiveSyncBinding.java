/*
 * Declares the typed data-binding holder for the selective sync screen: its view fields and the
 * view model slot that a subclass reads. Callers obtain instances through inflate or bind. Both
 * pass the layout id and a binding component to the data binding library, and the component
 * defaults to the one set globally through DataBindingUtil. A subclass supplies the view
 * references through the protected constructor and performs the value updates.
 */
package com.belvania.fieldtrials.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.belvania.fieldtrials.R;

import app.sync.ui.SyncSettingsViewModel;

/**
 * Being abstract, it cannot be created directly. The static factories return what the library
 * builds for this layout, cast to this type.
 */
public abstract class ActivitySelectiveSyncBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatButton primaryButton;

  @NonNull
  public final Button secondaryButton;

  @NonNull
  public final Button tertiaryButton;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final IncToolbarBinding toolbarBinding;

  @NonNull
  public final TextView titleText, subtitleText, statusText, detailText, footerText;

  /**
   * Stays null until assigned. The implementation's click handlers do nothing while it is null.
   */
  @Nullable
  protected SyncSettingsViewModel viewModel;

  /**
   * _localFieldCount tells the base class how many observable slots to track for change
   * notifications.
   */
  protected ActivitySelectiveSyncBinding(Object _bindingComponent, View _root, int _localFieldCount,
      IncToolbarBinding toolbarBinding, AppCompatButton primaryButton, Button secondaryButton,
      Button tertiaryButton, TextView titleText, TextView subtitleText, TextView statusText,
      ProgressBar progressBar, TextView detailText, TextView footerText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.toolbarBinding = toolbarBinding;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.tertiaryButton = tertiaryButton;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.statusText = statusText;
    this.progressBar = progressBar;
    this.detailText = detailText;
    this.footerText = footerText;
  }

  @NonNull
  public static ActivitySelectiveSyncBinding inflate(@NonNull LayoutInflater inflater) {
    // The binding is made with the default component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Always inflates with no parent and without attaching, so the caller must add the root to a
   * container.
   */
  @NonNull
  public static ActivitySelectiveSyncBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return (ActivitySelectiveSyncBinding) ViewDataBinding.inflateInternal(inflater, R.layout.activity_selective_sync, null, false, component);
  }

  @NonNull
  public static ActivitySelectiveSyncBinding bind(@NonNull View view) {
    // The binding is made with the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * The layout id tells the library which binding type to create for an already inflated view.
   */
  @NonNull
  public static ActivitySelectiveSyncBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (ActivitySelectiveSyncBinding)bind(component, view, R.layout.activity_selective_sync);
  }
}
