/*
 * Drives the filters screen. The constructor starts an asynchronous load of a
 * MeasurementFilterModel, and onLoaded stores it in filters and rebinds the view. Until then
 * filters is null, so every mutator that checks it does nothing and refreshView hides the content.
 * Each user callback from FiltersView edits the model and calls refreshView, which rebinds the
 * whole FiltersView held by weak reference. restoreScreen work is handed to the OnReady helper,
 * which onLoaded marks ready once the model is set. close passes the model to refreshViewModel
 * before reporting back.
 */
package app.filter.ui2;

import app.chart.DimensionMetaFilterData;
import app.chart.TrialAndDatasetDetails;
import app.data2.ChartDataSource;
import org.koin.java.KoinJavaComponent;
import com.belvania.fieldtrials.appbar.AppBarPresenter;
import com.belvania.fieldtrials.appbar.AppBarRouterPresenter;
import app.messages.android.DateConverter;
import com.belvania.fieldtrials.utils.OnReady;
import screens.ActionListener;
import kotlin.ranges.IntRange;
import kotlinx.coroutines.CoroutineScopeKt;
import app.trial.MeasurementFilterModel;
import androidx.core.util.Consumer;
import kotlin.Lazy;
import kotlin.Unit;

import android.content.Context;
import android.os.Bundle;
import android.util.Range;
import android.view.View;

import com.belvania.fieldtrials.overview.filters.components.DateListener;
import com.belvania.fieldtrials.overview.filters.components.FilterChangeListener;
import com.belvania.fieldtrials.overview.filters.components.FilterPresenter;
import com.belvania.fieldtrials.overview.filters.components.IndexedValueListener;
import com.belvania.fieldtrials.overview.filters.components.ObservationFilterListener;
import com.belvania.fieldtrials.router.ScreenRouter;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

import siteselection.SiteSelectionCoroutines;

public class FiltersPresenter implements ActionListener, IndexedValueListener, DateListener, ObservationFilterListener, FilterChangeListener {



    /**
     * App bar navigation handler built from the router; createView attaches it to the view's app
     * bar.
     */
    private final AppBarPresenter dataSource;
    private final OnReady pending = new OnReady();
    private final ScreenRouter router;
    private final Runnable onDone;
    /**
     * Null until the fetch started in the constructor succeeds; if the fetch fails it stays null
     * and the content stays hidden.
     */
    private MeasurementFilterModel filters;
    /**
     * Weak so the presenter does not keep the view alive; null before createView, in which case
     * refreshView returns early.
     */
    private WeakReference<FiltersView> viewRef;

    void resetFilters() {
        if (filters != null) {
            filters.toggleShowAll();
            refreshView();
        }
    }

    /**
     * Apply only navigates back; the model is not changed here.
     */
    void requestSearch() {
        router.goBack();
    }

    /**
     * Called for every edit of the search field, including the edit bindFilters makes when it sets
     * the text. bindFilters only sets the text when it differs, so the loop ends after one extra
     * rebind.
     */
    void setSearchText(String value) {
        if (filters != null) {
            filters.setPlotName(value);
            refreshView();
        }
    }

    /**
     * Reached from an ObservationsAdapter row's expand action, with that row's measurement
     * position.
     */
    void toggleExpanded(int position) {
        if (filters != null) {
            filters.toggleExpanded(position);
            refreshView();
        }
    }

    /**
     * Skips the update when that unit pair is already selected, so a repeated event costs no
     * rebind.
     */
    @Override
    public void onRangeChanged(int from, int to) {
        if (filters != null && !filters.isUnitSelected(from, to)) {
            filters.setUnitAt(from, to);
            refreshView();
        }
    }

    @Override
    public void onItemToggled(int index) {
        if (filters != null) {
            filters.removeSelected(index);
            refreshView();
        }
    }

    /**
     * Unlike the other mutators, this does not call refreshView, so the view is not rebound after
     * the header move.
     */
    @Override
    public void onValueChanged(int from, int to) {
        if (filters != null) {
            filters.moveHeader(from, to);
        }
    }

    /**
     * value must be non-null, since equals is called on it; an unchanged term causes no rebind.
     */
    @Override
    public void onQueryChanged(String value) {
        if (filters != null && !value.equals(filters.getMeasureTerm()))
        {
            filters.setMeasureTerm(value);
            refreshView();
        }

    }

    /**
     * A null date clears the setting instead of being converted.
     */
    @Override
    public void onDateChanged(Date date) {
        if (filters != null) {
            filters.setSourceSettings(date == null ? null : DateConverter.fromDate(date));
            refreshView();
        }
    }

    /**
     * First callback of columnFilter, which edits the sort-index and range-end lists; appends a
     * sort index.
     */
    public void onClearRows() {
        if (filters != null) {
            filters.addSortIndex();
            refreshView();
        }
    }

    @Override
    public void onItemRemoved(int index) {
        if (filters != null) {
            filters.toggleHeader(index);
            refreshView();
        }
    }

    /**
     * Last callback of rowFilter. The Range must hold Integer bounds or the casts throw; for
     * example Range [3, 7] becomes IntRange 3..7, both ends inclusive.
     */
    public void setColumnRange(int index, Range value) {
        if (filters != null) {
            filters.setRangeStart(index, new IntRange((Integer) value.getLower(), (Integer) value.getUpper()));
            refreshView();
        }
    }

    public void setColumnValue(int index, Integer value) {
        if (filters != null) {
            filters.setSortOrder(index, value);
            refreshView();
        }
    }

    /**
     * Range callback of columnFilter: the same Integer conversion as setColumnRange, but stored
     * through setRangeEnd.
     */
    public void setRowRangeValue(int index, Range value) {
        if (filters != null) {
            filters.setRangeEnd(index, new IntRange((Integer) value.getLower(), (Integer) value.getUpper()));
            refreshView();
        }
    }

    /**
     * Value callback of columnFilter; sets the sort index at that position.
     */
    public void setRowValue(int index, Integer value) {
        if (filters != null) {
            filters.setSortIndexAt(index, value);
            refreshView();
        }
    }

    public void setRowFilter(int index) {
        if (filters != null) {
            filters.removeSortOrder(index);
            refreshView();
        }
    }

    public void setPlotFilter(int index) {
        if (filters != null) {
            filters.removeRangeStart(index);
            refreshView();
        }
    }

    /**
     * Second callback of rowFilter; appends a range start.
     */
    public void onResetRows() {
        if (filters != null) {
            filters.addRangeStart();
            refreshView();
        }
    }

    public void onClearColumns() {
        if (filters != null) {
            filters.addRangeEnd();
            refreshView();
        }
    }


    /**
     * Success path of close: runs onDone before reporting true to the caller.
     */
    private Unit onConfirmed(Consumer consumer, Unit result) {
        onDone.run();
        consumer.accept(true);
        return Unit.INSTANCE;
    }

    /**
     * Reached from toggleList in FiltersView with the toggled source index.
     */
    void toggleRow(int sourceIndex) {
        if (filters != null) {
            filters.setSortIndex(sourceIndex);
            refreshView();
        }
    }

    public void onResetPlots() {
        if (filters != null) {
            filters.addSortOrder();
            refreshView();
        }
    }

    public void onRowToggle(int index) {
        if (filters != null) {
            filters.removeSortIndex(index);
            refreshView();
        }

    }

    /**
     * A restored "observations-search" request reopens the search screen before onSuccess runs;
     * this code must match the one onShowMore pushes.
     */
    private void runWhenReady(String requestCode, Runnable onSuccess) {
        if (requestCode.equals("observations-search")) {
            onShowMore();
        }
        onSuccess.run();
    }

    @Override
    public void onShowMore() {
        FilterPresenter filterPresenter = new FilterPresenter(router, filters);
        // The request code here is the one runWhenReady checks when the screen is restored.
        router.pushScreen(filterPresenter, "observations-search", null);

    }

    public void onColumnToggle(int index) {
        if (filters != null) {
            filters.removeRangeEnd(index);
            refreshView();
        }

    }

    /**
     * Toggles expansion directly on the passed section object, without the null check the other
     * mutators use, then rebinds.
     */
    void applyPick(DimensionMetaFilterData filterData) {
        filterData.toggleExpanded();
        refreshView();
    }

    /**
     * Starts loading at once on the main scope, with ChartDataSource resolved through Koin. The
     * success callback feeds onLoaded; the failure callback does nothing, which leaves filters
     * null.
     */
    public FiltersPresenter(ScreenRouter router, TrialAndDatasetDetails details, List datasourceOptions, String measure, String source, Integer sourceIdentifier, Runnable onDone) {
        this.router = router;
        this.onDone = onDone;

        this.dataSource = new AppBarRouterPresenter(router);
        Lazy<ChartDataSource> chartDataSource = KoinJavaComponent.inject(ChartDataSource.class);

        SiteSelectionCoroutines.fetchTrialData(CoroutineScopeKt.MainScope(), chartDataSource.getValue(), details, datasourceOptions, measure, source, sourceIdentifier, result -> onLoaded((MeasurementFilterModel)result), ignored -> Unit.INSTANCE);
    }

    /**
     * FilterSectionAdapter passes its expanded flag as isChecked, so the value is true for rows
     * from the required list and false for rows from the crop list.
     */
    void setDimensionChecked(int index, int itemId, boolean isChecked) {
        if (filters != null) {
            filters.setSelectedDimension(index, itemId, isChecked);
            refreshView();
        }
    }

    void toggleChecked(int index, int row) {
        if (filters != null) {
            filters.toggleChecked(index, row);
            refreshView();
        }
    }

    void toggleColumn(int propertyId) {
        if (filters != null) {
            filters.toggleOption(propertyId);
            refreshView();
        }
    }

    /**
     * Handed to pending; onLoaded calls ready() on it only after filters is set.
     */
    @Override
    public void restoreScreen(ScreenRouter router, String requestCode, Bundle result, Bundle bundle, Runnable onSuccess) {
        pending.run(() -> runWhenReady(requestCode, onSuccess));
    }

    /**
     * Order matters: filters is set and the view rebound before pending.ready(), so work released
     * by ready() sees the loaded model.
     */
    private Unit onLoaded(MeasurementFilterModel filterModel) {
        filters = filterModel;
        refreshView();
        pending.ready();
        return Unit.INSTANCE;
    }

    /**
     * Sends the current model, which may still be null, to refreshViewModel and ignores both
     * outcomes; inState is not written.
     */
    @Override
    public void saveState(Bundle inState) {
        SiteSelectionCoroutines.refreshViewModel(CoroutineScopeKt.MainScope(), filters, ignored -> Unit.INSTANCE, ignored -> Unit.INSTANCE);
    }

    @Override
    public void forEachMapView(Consumer callback) {
        ActionListener.super.forEachMapView(callback);
    }

    /**
     * Both outcomes report true to callback; only the success path runs onDone first.
     */
    @Override
    public void close(boolean forced, Consumer callback) {
        SiteSelectionCoroutines.refreshViewModel(CoroutineScopeKt.MainScope(), filters, result -> onConfirmed(callback, (Unit)result), ignored -> {
            callback.accept(true);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void pause() {
        ActionListener.super.pause();
    }

    @Override
    public void resume() {
        ActionListener.super.resume();
    }

    /**
     * Three cases: with no live view nothing happens; with no model the content is hidden;
     * otherwise the content is shown and every section is rebound.
     */
    private void refreshView() {
        FiltersView filtersView = viewRef == null ? null : viewRef.get();
        if (filtersView == null) {
            return;
        }
        if (filters == null) {
            filtersView.hideContent();
            return;
        }
        filtersView.showContent();
        filtersView.bindFilters(filters);
    }

    /**
     * bindPresenter runs before the weak reference is stored and refreshView is called, so the
     * view's callbacks are wired before its first bind.
     */
    @Override
    public View createView(Context context) {
        FiltersView filtersView = new FiltersView(context, null);
        filtersView.appBar.setNavigationListener(dataSource);
        filtersView.bindPresenter(this);
        viewRef = new WeakReference<>(filtersView);
        refreshView();
        return filtersView;
    }





}
