/*
 * Binds the view_overview_linear layout and exposes its app bar, progress bar, list, edit view,
 * labels, two sync-check views and a nested plot panel binding. inflate builds the tree and
 * optionally attaches it to a parent before calling bind. bind checks each required id in a fixed
 * order and returns only when all are present. A missing view, including one inside the nested
 * plot panel, surfaces as a NullPointerException naming the id.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * Only bind calls the private constructor, so a live instance always has every non-null field
 * populated from one root.
 */
public final class ViewOverviewLinearBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AppBarView appBar;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final ObservationEditView observationEdit;

  /**
   * Nullable because bind looks it up without a break, so this is null when the root has no
   * guideline.
   */
  @Nullable
  public final Guideline guideline;

  @NonNull
  public final View topDivider;

  @NonNull
  public final View bottomDivider;

  @NonNull
  public final TextView summaryLabel;

  @NonNull
  public final TextView valueLabel;

  /**
   * A nested binding rather than a View, so the plot button and range labels are reached through
   * plotPanel's own fields.
   */
  @NonNull
  public final ViewOverviewLinearPlotBinding plotPanel;

  @NonNull
  public final SyncCheckView primarySyncCheck;

  @NonNull
  public final SyncCheckView secondarySyncCheck;

  private ViewOverviewLinearBinding(@NonNull View rootView, @NonNull AppBarView appBar,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView list,
      @NonNull ObservationEditView observationEdit, @Nullable Guideline guideline,
      @NonNull View topDivider, @NonNull View bottomDivider, @NonNull TextView summaryLabel,
      @NonNull TextView valueLabel, @NonNull ViewOverviewLinearPlotBinding plotPanel,
      @NonNull SyncCheckView primarySyncCheck, @NonNull SyncCheckView secondarySyncCheck) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.progressBar = progressBar;
    this.list = list;
    this.observationEdit = observationEdit;
    this.guideline = guideline;
    this.topDivider = topDivider;
    this.bottomDivider = bottomDivider;
    this.summaryLabel = summaryLabel;
    this.valueLabel = valueLabel;
    this.plotPanel = plotPanel;
    this.primarySyncCheck = primarySyncCheck;
    this.secondarySyncCheck = secondarySyncCheck;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewOverviewLinearBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewOverviewLinearBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. Attaching happens below, and only when
    // attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.view_overview_linear, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewOverviewLinearBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    missingId: {
      id = R.id.app_bar;
      AppBarView appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      // Uses the linear_progress_bar id, not progress_bar, so a layout must carry that exact id
      // for the lookup to succeed.
      id = R.id.linear_progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.observation_edit;
      ObservationEditView observationEdit = ViewBindings.findChildViewById(rootView, id);
      if (observationEdit == null) {
        break missingId;
      }

      // Optional lookup: id is not updated here, so if a later required view is missing, the error
      // still names that later id correctly.
      Guideline guideline = ViewBindings.findChildViewById(rootView, R.id.guideline);

      id = R.id.header_container;
      View topDivider = ViewBindings.findChildViewById(rootView, id);
      if (topDivider == null) {
        break missingId;
      }

      id = R.id.content_container;
      View bottomDivider = ViewBindings.findChildViewById(rootView, id);
      if (bottomDivider == null) {
        break missingId;
      }

      id = R.id.title_label;
      TextView summaryLabel = ViewBindings.findChildViewById(rootView, id);
      if (summaryLabel == null) {
        break missingId;
      }

      id = R.id.subtitle_label;
      TextView valueLabel = ViewBindings.findChildViewById(rootView, id);
      if (valueLabel == null) {
        break missingId;
      }

      id = R.id.plot_panel;
      View plotPanel = ViewBindings.findChildViewById(rootView, id);
      if (plotPanel == null) {
        break missingId;
      }
      // ViewOverviewLinearPlotBinding.bind requires plot_button, min_label and max_label inside
      // plotPanel and casts plotPanel to LinearLayout. A failure there throws before
      // primary_sync_check is checked.
      ViewOverviewLinearPlotBinding binding_plotPanel = ViewOverviewLinearPlotBinding.bind(plotPanel);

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

      // Argument order must follow the constructor exactly. topDivider and bottomDivider are both
      // View, and summaryLabel and valueLabel are both TextView, so a swap would still compile.
      return new ViewOverviewLinearBinding(rootView, appBar, progressBar, list, observationEdit,
          guideline, topDivider, bottomDivider, summaryLabel, valueLabel, binding_plotPanel,
          primarySyncCheck, secondarySyncCheck);
    }
    // Resolves the id of the first failed lookup to its resource name for the message, e.g. a name
    // ending in id/list when the RecyclerView is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
