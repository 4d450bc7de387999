/*
 * Holds typed references to the views of the view_overview_grid layout, so callers reach them
 * without their own id lookups. inflate builds the view tree, optionally adds it to a parent, and
 * then passes the root to bind. bind finds each required child by id and wraps the header title
 * view in its own nested binding. It then either returns a fully populated instance or throws,
 * naming the first id it could not find. Every field is final and set once in the private
 * constructor.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.overview.edit.ObservationEditView;
import com.belvania.fieldtrials.synccheck.SyncCheckView;

/**
 * Instances exist only through bind, the sole caller of the private constructor, so every non-null
 * field refers to a view found under the same root.
 */
public final class ViewOverviewGridBinding implements ViewBinding {
  /**
   * The outermost view of the inflated layout. It is typed as a plain View because bind never
   * casts it.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final AppBarView appBar;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final View topDivider;

  @NonNull
  public final View bottomDivider;

  @NonNull
  public final LinearLayout leftPanel;

  @NonNull
  public final LinearLayout rightPanel;

  @NonNull
  public final ObservationEditView observationEdit;

  /**
   * The only field that may be null. bind looks it up without a failure check, so a root that
   * lacks a guideline still binds and this stays null.
   */
  @Nullable
  public final Guideline guideline;

  @NonNull
  public final View headerContainer;

  @NonNull
  public final View contentContainer;

  /**
   * Nested binding built from the view with id headerTitle. It gives access to that view's own
   * children rather than a bare View.
   */
  @NonNull
  public final OverviewHeaderTitleBinding headerTitle;

  @NonNull
  public final View emptyState;

  @NonNull
  public final View loadingState;

  @NonNull
  public final RecyclerView overviewList;

  @NonNull
  public final TextView titleLabel;

  @NonNull
  public final TextView subtitleLabel;

  @NonNull
  public final SyncCheckView primarySyncCheck;

  @NonNull
  public final SyncCheckView secondarySyncCheck;

  @NonNull
  public final RecyclerView detailList;

  private ViewOverviewGridBinding(@NonNull View rootView, @NonNull AppBarView appBar,
      @NonNull ProgressBar progressBar, @NonNull View topDivider, @NonNull View bottomDivider,
      @NonNull LinearLayout leftPanel, @NonNull LinearLayout rightPanel,
      @NonNull ObservationEditView observationEdit, @Nullable Guideline guideline,
      @NonNull View headerContainer, @NonNull View contentContainer,
      @NonNull OverviewHeaderTitleBinding headerTitle, @NonNull View emptyState,
      @NonNull View loadingState, @NonNull RecyclerView overviewList,
      @NonNull TextView titleLabel, @NonNull TextView subtitleLabel,
      @NonNull SyncCheckView primarySyncCheck, @NonNull SyncCheckView secondarySyncCheck,
      @NonNull RecyclerView detailList) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.progressBar = progressBar;
    this.topDivider = topDivider;
    this.bottomDivider = bottomDivider;
    this.leftPanel = leftPanel;
    this.rightPanel = rightPanel;
    this.observationEdit = observationEdit;
    this.guideline = guideline;
    this.headerContainer = headerContainer;
    this.contentContainer = contentContainer;
    this.headerTitle = headerTitle;
    this.emptyState = emptyState;
    this.loadingState = loadingState;
    this.overviewList = overviewList;
    this.titleLabel = titleLabel;
    this.subtitleLabel = subtitleLabel;
    this.primarySyncCheck = primarySyncCheck;
    this.secondarySyncCheck = secondarySyncCheck;
    this.detailList = detailList;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the layout's root layout_* attributes have no container to
   * generate params from, and the view is left detached.
   */
  @NonNull
  public static ViewOverviewGridBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewOverviewGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToRoot false so the inflater can still derive layout params
    // from it. Attaching is done by hand below.
    View root = inflater.inflate(R.layout.view_overview_grid, parent, false);
    // Precondition: when attachToParent is true, parent must be non-null, because addView is
    // called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after the view is attached, so an exception for a missing id leaves the root
    // already added to parent.
    return bind(root);
  }

  @NonNull
  public static ViewOverviewGridBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    // Each required lookup stores its id in id before searching, which lets the code after the
    // block report the right name.
    missingId: {
      id = R.id.app_bar;
      AppBarView appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.top_divider;
      View topDivider = ViewBindings.findChildViewById(rootView, id);
      if (topDivider == null) {
        break missingId;
      }

      id = R.id.bottom_divider;
      View bottomDivider = ViewBindings.findChildViewById(rootView, id);
      if (bottomDivider == null) {
        break missingId;
      }

      id = R.id.left_panel;
      LinearLayout leftPanel = ViewBindings.findChildViewById(rootView, id);
      if (leftPanel == null) {
        break missingId;
      }

      id = R.id.right_panel;
      LinearLayout rightPanel = ViewBindings.findChildViewById(rootView, id);
      if (rightPanel == null) {
        break missingId;
      }

      id = R.id.observation_edit;
      ObservationEditView observationEdit = ViewBindings.findChildViewById(rootView, id);
      if (observationEdit == null) {
        break missingId;
      }

      // Looked up without assigning id and with no break, so a missing guideline just leaves the
      // local null. id keeps the observation_edit value, which is not read on the success path.
      Guideline guideline = ViewBindings.findChildViewById(rootView, R.id.guideline);

      id = R.id.header_container;
      View headerContainer = ViewBindings.findChildViewById(rootView, id);
      if (headerContainer == null) {
        break missingId;
      }

      id = R.id.content_container;
      View contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.headerTitle;
      View headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }
      // Runs only after the null check above, so the nested bind always receives the found view.
      OverviewHeaderTitleBinding binding_headerTitle = OverviewHeaderTitleBinding.bind(headerTitle);

      id = R.id.empty_state;
      View emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.loading_state;
      View loadingState = ViewBindings.findChildViewById(rootView, id);
      if (loadingState == null) {
        break missingId;
      }

      id = R.id.overview_list;
      RecyclerView overviewList = ViewBindings.findChildViewById(rootView, id);
      if (overviewList == null) {
        break missingId;
      }

      id = R.id.title_label;
      TextView titleLabel = ViewBindings.findChildViewById(rootView, id);
      if (titleLabel == null) {
        break missingId;
      }

      id = R.id.subtitle_label;
      TextView subtitleLabel = ViewBindings.findChildViewById(rootView, id);
      if (subtitleLabel == null) {
        break missingId;
      }

      id = R.id.primary_sync_check;
      SyncCheckView primarySyncCheck = ViewBindings.findChildViewById(rootView, id);
      if (primarySyncCheck == null) {
        break missingId;
      }

      id = R.id.secondary_sync_check;
      SyncCheckView secondarySyncCheck = ViewBindings.findChildViewById(rootView, id);
      if (secondarySyncCheck == null) {
        break missingId;
      }

      id = R.id.detail_list;
      RecyclerView detailList = ViewBindings.findChildViewById(rootView, id);
      if (detailList == null) {
        break missingId;
      }

      // Reached only when every required lookup succeeded. The arguments must follow the
      // constructor's parameter order exactly: several parameters share the View type, so a swap
      // would still compile.
      return new ViewOverviewGridBinding(rootView, appBar, progressBar, topDivider, bottomDivider,
          leftPanel, rightPanel, observationEdit, guideline, headerContainer, contentContainer,
          binding_headerTitle, emptyState, loadingState, overviewList, titleLabel, subtitleLabel,
          primarySyncCheck, secondarySyncCheck, detailList);
    }
    // getResourceName turns the numeric id into its package:type/entry form. For example, a
    // missing loading_state produces a name ending in id/loading_state.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers of inflate and bind need no try block. The message
    // carries the resolved resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
