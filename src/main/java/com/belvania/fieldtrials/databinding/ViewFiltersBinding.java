/*
 * Holds typed references to the controls of the filter screen: the app bar, section headers,
 * recyclers, date, observation, row, column, status and trait filters, the scroll container and
 * the apply button. There is no inflate method; the caller passes an already inflated root to
 * bind, which looks up twenty-five ids in a fixed order and builds the binding only if all are
 * found. Every member is found directly as a view and none is wrapped in a nested binding, so
 * children inside these custom views must be reached through the views themselves. The root is
 * kept as a plain View and is never cast.
 */
package com.belvania.fieldtrials.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.overview.filters.components.FilterDateView;
import com.belvania.fieldtrials.overview.filters.components.FilterObservationsView;
import com.belvania.fieldtrials.overview.filters.components.FilterSectionView;
import com.belvania.fieldtrials.overview.filters.components.ObservationsUnitsView;
import com.belvania.fieldtrials.overview.filters.components.OrderHeadersView;
import com.belvania.fieldtrials.overview.filters.components.PlotRowColumnFilterView;
import com.belvania.fieldtrials.overview.filters.components.ToggleListView;

public final class ViewFiltersBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * In this layout the view under R.id.appBar must be an AppBarView, whereas ViewCreateSiteBinding
   * binds the same id as an included IncToolbarBinding; each binding relies on its own layout's
   * content.
   */
  @NonNull
  public final AppBarView appBar;

  /**
   * FilterSectionView is the type of nine members here, from plotDistributionSection to
   * traitsDetailSection, each found under its own id.
   */
  @NonNull
  public final FilterSectionView plotDistributionSection;

  /**
   * One of three RecyclerViews here, with traitFilterRecycler and manualPlotOrderRecycler; the
   * binding only finds them and sets no adapter or layout manager.
   */
  @NonNull
  public final RecyclerView plotDistributionRecycler;

  @NonNull
  public final FilterDateView dateFilter;

  @NonNull
  public final FilterSectionView dataCollectionSection;

  @NonNull
  public final FilterSectionView traitFilterSection;

  @NonNull
  public final RecyclerView traitFilterRecycler;

  @NonNull
  public final FilterSectionView keysSection;

  @NonNull
  public final ObservationsUnitsView observationUnitsView;

  @NonNull
  public final FilterObservationsView observationsFilter;

  @NonNull
  public final FilterSectionView orderByRowColumnSection;

  @NonNull
  public final FilterSectionView manualPlotOrderSection;

  @NonNull
  public final RecyclerView manualPlotOrderRecycler;

  @NonNull
  public final OrderHeadersView orderHeadersView;

  /**
   * plotRowFilter and plotColumnFilter share the type PlotRowColumnFilterView, while
   * columnFilterEdit and columnFilterText are found by their own ids anywhere below the root,
   * wherever they sit in the hierarchy.
   */
  @NonNull
  public final PlotRowColumnFilterView plotRowFilter;

  @NonNull
  public final EditText columnFilterEdit;

  @NonNull
  public final TextView columnFilterText;

  @NonNull
  public final PlotRowColumnFilterView plotColumnFilter;

  @NonNull
  public final FilterSectionView plotStatusSection;

  @NonNull
  public final ToggleListView plotStatusFilter;

  /**
   * Lookups search the whole tree below the root, so this container being looked up after the
   * filters does not depend on how they are nested.
   */
  @NonNull
  public final NestedScrollView nestedScroll;

  /**
   * Only the reference is stored; the binding attaches no listener to it.
   */
  @NonNull
  public final AppCompatButton applyButton;

  @NonNull
  public final FilterSectionView divideByTraitSection;

  @NonNull
  public final FilterSectionView traitsDetailSection;

  @NonNull
  public final ToggleListView traitsDetailFilter;

  /**
   * Private, so bind is the only way to get an instance. The argument order must match the call at
   * the end of bind, because many parameters share a type (nine FilterSectionView, three
   * RecyclerView) and a swapped pair would still compile.
   */
  private ViewFiltersBinding(@NonNull View rootView, @NonNull AppBarView appBar,
      @NonNull FilterSectionView plotDistributionSection,
      @NonNull RecyclerView plotDistributionRecycler, @NonNull FilterDateView dateFilter,
      @NonNull FilterSectionView dataCollectionSection,
      @NonNull FilterSectionView traitFilterSection,
      @NonNull RecyclerView traitFilterRecycler, @NonNull FilterSectionView keysSection,
      @NonNull ObservationsUnitsView observationUnitsView,
      @NonNull FilterObservationsView observationsFilter,
      @NonNull FilterSectionView orderByRowColumnSection,
      @NonNull FilterSectionView manualPlotOrderSection,
      @NonNull RecyclerView manualPlotOrderRecycler, @NonNull OrderHeadersView orderHeadersView,
      @NonNull PlotRowColumnFilterView plotRowFilter, @NonNull EditText columnFilterEdit,
      @NonNull TextView columnFilterText, @NonNull PlotRowColumnFilterView plotColumnFilter,
      @NonNull FilterSectionView plotStatusSection, @NonNull ToggleListView plotStatusFilter,
      @NonNull NestedScrollView nestedScroll, @NonNull AppCompatButton applyButton,
      @NonNull FilterSectionView divideByTraitSection,
      @NonNull FilterSectionView traitsDetailSection,
      @NonNull ToggleListView traitsDetailFilter) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.plotDistributionSection = plotDistributionSection;
    this.plotDistributionRecycler = plotDistributionRecycler;
    this.dateFilter = dateFilter;
    this.dataCollectionSection = dataCollectionSection;
    this.traitFilterSection = traitFilterSection;
    this.traitFilterRecycler = traitFilterRecycler;
    this.keysSection = keysSection;
    this.observationUnitsView = observationUnitsView;
    this.observationsFilter = observationsFilter;
    this.orderByRowColumnSection = orderByRowColumnSection;
    this.manualPlotOrderSection = manualPlotOrderSection;
    this.manualPlotOrderRecycler = manualPlotOrderRecycler;
    this.orderHeadersView = orderHeadersView;
    this.plotRowFilter = plotRowFilter;
    this.columnFilterEdit = columnFilterEdit;
    this.columnFilterText = columnFilterText;
    this.plotColumnFilter = plotColumnFilter;
    this.plotStatusSection = plotStatusSection;
    this.plotStatusFilter = plotStatusFilter;
    this.nestedScroll = nestedScroll;
    this.applyButton = applyButton;
    this.divideByTraitSection = divideByTraitSection;
    this.traitsDetailSection = traitsDetailSection;
    this.traitsDetailFilter = traitsDetailFilter;
  }

  /**
   * Returns the root exactly as passed to bind, typed as View because no cast is applied.
   */
  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Performs twenty-five lookups, one per public field, and stops at the first that returns null.
   */
  @NonNull
  public static ViewFiltersBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // id is set before each lookup: if plotStatusFilter were the only absent id, nineteen lookups
    // would pass and the twentieth would break with id equal to R.id.plotStatusFilter, so the
    // message ends in id/plotStatusFilter.
    missingId: {
      id = R.id.appBar;
      AppBarView appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.plotDistributionSection;
      FilterSectionView plotDistributionSection = ViewBindings.findChildViewById(rootView, id);
      if (plotDistributionSection == null) {
        break missingId;
      }

      id = R.id.plotDistributionRecycler;
      RecyclerView plotDistributionRecycler = ViewBindings.findChildViewById(rootView, id);
      if (plotDistributionRecycler == null) {
        break missingId;
      }

      // Only the FilterDateView itself must exist here; its own children are not checked by this
      // method.
      id = R.id.dateFilter;
      FilterDateView dateFilter = ViewBindings.findChildViewById(rootView, id);
      if (dateFilter == null) {
        break missingId;
      }

      id = R.id.dataCollectionSection;
      FilterSectionView dataCollectionSection = ViewBindings.findChildViewById(rootView, id);
      if (dataCollectionSection == null) {
        break missingId;
      }

      id = R.id.traitFilterSection;
      FilterSectionView traitFilterSection = ViewBindings.findChildViewById(rootView, id);
      if (traitFilterSection == null) {
        break missingId;
      }

      id = R.id.traitFilterRecycler;
      RecyclerView traitFilterRecycler = ViewBindings.findChildViewById(rootView, id);
      if (traitFilterRecycler == null) {
        break missingId;
      }

      id = R.id.keysSection;
      FilterSectionView keysSection = ViewBindings.findChildViewById(rootView, id);
      if (keysSection == null) {
        break missingId;
      }

      id = R.id.observationUnitsView;
      ObservationsUnitsView observationUnitsView = ViewBindings.findChildViewById(rootView, id);
      if (observationUnitsView == null) {
        break missingId;
      }

      // Fetched as a FilterObservationsView; ViewFilterObservationsBinding.bind is not applied, so
      // this method does not check its filterButton child.
      id = R.id.observationsFilter;
      FilterObservationsView observationsFilter = ViewBindings.findChildViewById(rootView, id);
      if (observationsFilter == null) {
        break missingId;
      }

      id = R.id.orderByRowColumnSection;
      FilterSectionView orderByRowColumnSection = ViewBindings.findChildViewById(rootView, id);
      if (orderByRowColumnSection == null) {
        break missingId;
      }

      id = R.id.manualPlotOrderSection;
      FilterSectionView manualPlotOrderSection = ViewBindings.findChildViewById(rootView, id);
      if (manualPlotOrderSection == null) {
        break missingId;
      }

      id = R.id.manualPlotOrderRecycler;
      RecyclerView manualPlotOrderRecycler = ViewBindings.findChildViewById(rootView, id);
      if (manualPlotOrderRecycler == null) {
        break missingId;
      }

      id = R.id.orderHeadersView;
      OrderHeadersView orderHeadersView = ViewBindings.findChildViewById(rootView, id);
      if (orderHeadersView == null) {
        break missingId;
      }

      id = R.id.plotRowFilter;
      PlotRowColumnFilterView plotRowFilter = ViewBindings.findChildViewById(rootView, id);
      if (plotRowFilter == null) {
        break missingId;
      }

      id = R.id.columnFilterEdit;
      EditText columnFilterEdit = ViewBindings.findChildViewById(rootView, id);
      if (columnFilterEdit == null) {
        break missingId;
      }

      id = R.id.columnFilterText;
      TextView columnFilterText = ViewBindings.findChildViewById(rootView, id);
      if (columnFilterText == null) {
        break missingId;
      }

      id = R.id.plotColumnFilter;
      PlotRowColumnFilterView plotColumnFilter = ViewBindings.findChildViewById(rootView, id);
      if (plotColumnFilter == null) {
        break missingId;
      }

      id = R.id.plotStatusSection;
      FilterSectionView plotStatusSection = ViewBindings.findChildViewById(rootView, id);
      if (plotStatusSection == null) {
        break missingId;
      }

      id = R.id.plotStatusFilter;
      ToggleListView plotStatusFilter = ViewBindings.findChildViewById(rootView, id);
      if (plotStatusFilter == null) {
        break missingId;
      }

      id = R.id.nestedScroll;
      NestedScrollView nestedScroll = ViewBindings.findChildViewById(rootView, id);
      if (nestedScroll == null) {
        break missingId;
      }

      id = R.id.applyButton;
      AppCompatButton applyButton = ViewBindings.findChildViewById(rootView, id);
      if (applyButton == null) {
        break missingId;
      }

      id = R.id.divideByTraitSection;
      FilterSectionView divideByTraitSection = ViewBindings.findChildViewById(rootView, id);
      if (divideByTraitSection == null) {
        break missingId;
      }

      id = R.id.traitsDetailSection;
      FilterSectionView traitsDetailSection = ViewBindings.findChildViewById(rootView, id);
      if (traitsDetailSection == null) {
        break missingId;
      }

      id = R.id.traitsDetailFilter;
      ToggleListView traitsDetailFilter = ViewBindings.findChildViewById(rootView, id);
      if (traitsDetailFilter == null) {
        break missingId;
      }

      // Nothing is constructed until every lookup has passed, so a failed bind leaves no partly
      // filled binding behind.
      return new ViewFiltersBinding(rootView, appBar, plotDistributionSection,
          plotDistributionRecycler, dateFilter, dataCollectionSection, traitFilterSection,
          traitFilterRecycler, keysSection, observationUnitsView, observationsFilter,
          orderByRowColumnSection, manualPlotOrderSection, manualPlotOrderRecycler,
          orderHeadersView, plotRowFilter, columnFilterEdit, columnFilterText, plotColumnFilter,
          plotStatusSection, plotStatusFilter, nestedScroll, applyButton, divideByTraitSection,
          traitsDetailSection, traitsDetailFilter);
    }
    // id still holds the failed lookup, so the message names exactly one missing view even when
    // several are absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
