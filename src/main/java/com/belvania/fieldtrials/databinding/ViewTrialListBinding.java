/*
 * Binds the trial-list layout, a RelativeLayout root holding nine required parts: a nested toolbar
 * binding, two panels, a ViewPager2, two buttons, a label and two SyncCheckViews. inflate creates
 * the root and bind resolves every part by id in a fixed order, building the nested binding for
 * app_bar as soon as that view is found. The first id that cannot be found ends the lookup and is
 * reported by resource name in a NullPointerException, so a binding only exists when all parts are
 * present.
 */
package com.belvania.fieldtrials.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.synccheck.SyncCheckView;

public final class ViewTrialListBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Holds the binding built over the app_bar view, not the view itself; its views are reached
   * through this object.
   */
  @NonNull
  public final IncToolbarBinding appBar;

  @NonNull
  public final RelativeLayout appUpgradePanel;

  @NonNull
  public final RelativeLayout bottomStatusPanel;

  @NonNull
  public final ViewPager2 pager;

  @NonNull
  public final Button syncButton;

  @NonNull
  public final TextView syncLastLabel;

  @NonNull
  public final SyncCheckView syncNewTrials;

  @NonNull
  public final SyncCheckView syncOldUpload;

  @NonNull
  public final Button upgradeButton;

  private ViewTrialListBinding(@NonNull RelativeLayout rootView, @NonNull IncToolbarBinding appBar,
      @NonNull RelativeLayout appUpgradePanel, @NonNull RelativeLayout bottomStatusPanel,
      @NonNull ViewPager2 pager, @NonNull Button syncButton, @NonNull TextView syncLastLabel,
      @NonNull SyncCheckView syncNewTrials, @NonNull SyncCheckView syncOldUpload,
      @NonNull Button upgradeButton) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.appUpgradePanel = appUpgradePanel;
    this.bottomStatusPanel = bottomStatusPanel;
    this.pager = pager;
    this.syncButton = syncButton;
    this.syncLastLabel = syncLastLabel;
    this.syncNewTrials = syncNewTrials;
    this.syncOldUpload = syncOldUpload;
    this.upgradeButton = upgradeButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTrialListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTrialListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false returns the layout root itself instead of parent, so bind gets the RelativeLayout;
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.view_trial_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTrialListBinding bind(@NonNull View rootView) {
    // On a missing view, breaks out with that view's id left in `id`.
    int id;
    missingId: {
      // Ids are tried top to bottom and the first failure stops the rest, so a layout lacking both
      // pager and sync_button reports pager.
      id = R.id.app_bar;
      View appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }
      // Runs right after app_bar is found, before any later id is checked, so the nested binding
      // is built even if a later lookup then fails.
      IncToolbarBinding binding_appBar = IncToolbarBinding.bind(appBar);

      id = R.id.app_upgrade_panel;
      RelativeLayout appUpgradePanel = ViewBindings.findChildViewById(rootView, id);
      if (appUpgradePanel == null) {
        break missingId;
      }

      id = R.id.bottom_status_panel;
      RelativeLayout bottomStatusPanel = ViewBindings.findChildViewById(rootView, id);
      if (bottomStatusPanel == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.sync_button;
      Button syncButton = ViewBindings.findChildViewById(rootView, id);
      if (syncButton == null) {
        break missingId;
      }

      id = R.id.sync_last_label;
      TextView syncLastLabel = ViewBindings.findChildViewById(rootView, id);
      if (syncLastLabel == null) {
        break missingId;
      }

      id = R.id.sync_new_trials;
      SyncCheckView syncNewTrials = ViewBindings.findChildViewById(rootView, id);
      if (syncNewTrials == null) {
        break missingId;
      }

      id = R.id.sync_old_upload;
      SyncCheckView syncOldUpload = ViewBindings.findChildViewById(rootView, id);
      if (syncOldUpload == null) {
        break missingId;
      }

      id = R.id.upgrade_button;
      Button upgradeButton = ViewBindings.findChildViewById(rootView, id);
      if (upgradeButton == null) {
        break missingId;
      }

      // The cast needs the root to be a RelativeLayout; the nested binding is passed where the
      // app_bar view would otherwise go.
      return new ViewTrialListBinding((RelativeLayout) rootView, binding_appBar, appUpgradePanel,
          bottomStatusPanel, pager, syncButton, syncLastLabel, syncNewTrials, syncOldUpload,
          upgradeButton);
    }
    // Only reached through a break, with id still set to the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
