/*
 * Declares the binding type for one row of the trial list: final references to the row's text
 * labels, containers, checkbox and sync image, plus a bindable TrialItemData that a subclass sets
 * through setItemData. The static inflate and bind factories all resolve to the
 * item_view_triallist_by_trial layout. The overloads without a component pass DataBindingUtil's
 * default component to the deprecated Object-typed versions. A row adapter would use inflate to
 * create a row and bind to attach to a row view that is already inflated.
 */
package com.belvania.fieldtrials.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialItemData;

public abstract class ItemViewTriallistByTrialBinding extends ViewDataBinding {
  @NonNull
  public final CheckBox checkboxEnabled;

  @NonNull
  public final TextView cornerLabel;

  @NonNull
  public final TextView description;

  @NonNull
  public final LinearLayout descriptionContainer;

  @NonNull
  public final TextView descriptionLabel;

  @NonNull
  public final LinearLayout enabledContainer;

  @NonNull
  public final TextView enabledLabel;

  @NonNull
  public final ImageView imageSyncEnabled;

  @NonNull
  public final TextView missingMeasurements;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final LinearLayout subtitleContainer;

  @NonNull
  public final TextView subtitleLabel;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView trialDescription;

  /**
   * Holds the row's current data; only the subclass's setItemData writes it, and it stays null
   * until set.
   */
  @Bindable
  protected TrialItemData mItemData;

  /**
   * Each view is stored as passed, so a subclass must list them in exactly this parameter order;
   * _localFieldCount goes to the superclass as the number of observer slots.
   */
  protected ItemViewTriallistByTrialBinding(Object _bindingComponent, View _root,
      int _localFieldCount, CheckBox checkboxEnabled, TextView cornerLabel, TextView description,
      LinearLayout descriptionContainer, TextView descriptionLabel, LinearLayout enabledContainer,
      TextView enabledLabel, ImageView imageSyncEnabled, TextView missingMeasurements,
      TextView subtitle, LinearLayout subtitleContainer, TextView subtitleLabel, TextView title,
      TextView trialDescription) {
    super(_bindingComponent, _root, _localFieldCount);
    this.checkboxEnabled = checkboxEnabled;
    this.cornerLabel = cornerLabel;
    this.description = description;
    this.descriptionContainer = descriptionContainer;
    this.descriptionLabel = descriptionLabel;
    this.enabledContainer = enabledContainer;
    this.enabledLabel = enabledLabel;
    this.imageSyncEnabled = imageSyncEnabled;
    this.missingMeasurements = missingMeasurements;
    this.subtitle = subtitle;
    this.subtitleContainer = subtitleContainer;
    this.subtitleLabel = subtitleLabel;
    this.title = title;
    this.trialDescription = trialDescription;
  }

  /**
   * Setting the data is left to the subclass, which decides which row views to refresh from it.
   */
  public abstract void setItemData(@Nullable TrialItemData itemData);

  @Nullable
  public TrialItemData getItemData() {
    // Returns the field directly, so a caller gets null when no data has been set for this row.
    return mItemData;
  }

  @NonNull
  public static ItemViewTriallistByTrialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Attaches the row to the parent only when attachToRoot is true; adapters commonly pass false
    // and let the recycler add the row.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static ItemViewTriallistByTrialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The layout id fixes this factory to item_view_triallist_by_trial, whichever component is
    // passed.
    return ViewDataBinding.<ItemViewTriallistByTrialBinding>inflateInternal(inflater, R.layout.item_view_triallist_by_trial, root, attachToRoot, component);
  }

  @NonNull
  public static ItemViewTriallistByTrialBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static ItemViewTriallistByTrialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent, the row root gets no layout params from a parent during inflation.
    return ViewDataBinding.<ItemViewTriallistByTrialBinding>inflateInternal(inflater, R.layout.item_view_triallist_by_trial, null, false, component);
  }

  @NonNull
  public static ItemViewTriallistByTrialBinding bind(@NonNull View view) {
    // Uses the default component, so a caller with no custom binding component can bind an
    // existing row view.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static ItemViewTriallistByTrialBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast relies on the view having been inflated from item_view_triallist_by_trial.
    return (ItemViewTriallistByTrialBinding)bind(component, view, R.layout.item_view_triallist_by_trial);
  }
}
