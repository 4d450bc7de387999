/*
 * Drives the overview filter screen, where the user sets plot order, visible headers, visits,
 * dimensions, choices, dates, units and row and column number or range inputs for one trial. The
 * constructor loads OverviewFilters in the background through Dao.trial, overlays the filters
 * saved for the trial, and only then marks the OnReady gate ready. Until that happens filters is
 * null, the view is hidden and most handlers do nothing. Each change edits filters in place and
 * calls present to redraw the weakly held view. Saving or leaving stores the filters, and leaving
 * also runs the onChanged callback.
 */
package com.belvania.fieldtrials.overview.filters;

import android.content.Context;
import android.os.Bundle;
import android.util.Range;
import android.view.View;

import com.belvania.fieldtrials.appbar.AppBarPresenter;
import com.belvania.fieldtrials.appbar.AppBarRouterPresenter;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.overview.filters.components.FilterDatePresenter;
import com.belvania.fieldtrials.overview.filters.components.FilterObservationPresenter;
import com.belvania.fieldtrials.overview.filters.components.ObservationUnitPresenter;
import com.belvania.fieldtrials.overview.filters.components.ObservationsSearchPresenter;
import com.belvania.fieldtrials.overview.filters.components.OrderActionView;
import com.belvania.fieldtrials.overview.filters.components.OrderHeaderPresenter;
import com.belvania.fieldtrials.overview.filters.model.OverviewFilters;
import com.belvania.fieldtrials.overview.filters.model.PersistentFilters;
import com.belvania.fieldtrials.router.Router;
import com.belvania.fieldtrials.router.RouterPresenter;
import com.belvania.fieldtrials.utils.Dao;
import com.belvania.fieldtrials.utils.OnReady;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

public class FiltersPresenter
        implements RouterPresenter,
                   OrderHeaderPresenter,
                   FilterDatePresenter,
                   FilterObservationPresenter,
                   ObservationUnitPresenter
{
    public static final String NAME = "overview-filters";

    private final Router router;
    private final Runnable onChanged;
    /**
     * Held weakly so the presenter does not keep a closed view alive; present treats a cleared
     * reference like no view.
     */
    private WeakReference<FiltersView> view;

    /**
     * Gates open until the filters have been fetched, so router steps queued earlier run in order
     * once loading finishes.
     */
    private final OnReady ready = new OnReady();

    private final AppBarPresenter appBarPresenter;

    private OverviewFilters filters;

    public FiltersPresenter(Router router, String trialId, List<Dataset> datasets,
                            String siteId, String filterVisitId, Runnable onChanged)
    {
        this.router = router;
        this.onChanged = onChanged;

        this.appBarPresenter = new AppBarRouterPresenter(router);

        // The result callback sets filters before present and ready, so the first redraw and any
        // waiting open calls see loaded filters. The saved state from PersistentFilters is applied
        // before that first redraw.
        Dao.trial.runThrowing(() -> OverviewFilters.fetch(
                trialId, datasets, siteId, filterVisitId
            ),
            filters -> {
                this.filters = filters;

                PersistentFilters.load(trialId).apply(filters);

                this.present();
                this.ready.ready();
            }
        );
    }

    @Override
    public View openView(Context ctx) {
        // The app bar is attached before this presenter, then present runs at once: it shows the
        // filters if they are already loaded and hides the view otherwise.
        FiltersView view = new FiltersView(ctx, null);

        view.appBar.attach(appBarPresenter);
        view.attach(this);

        this.view = new WeakReference<>(view);

        present();

        return view;
    }

    @Override
    public void open(Router router, String name, Bundle args, Bundle state, Runnable next) {
        // Waits for the filters, then opens the search screen again when the route name asks for
        // it, and calls next only afterwards so the router goes on after that screen is opened.
        this.ready.run(() -> {
            if(name.equals("observations-search"))
                this.onOpenObservationSearch();

            next.run();
        });
    }

    @Override
    public void save(Bundle state) {
        // The Bundle is not written; the filters are kept through PersistentFilters for this
        // trial.
        PersistentFilters.store(filters);
    }

    @Override
    public boolean leave(boolean force) {
        // Stores the filters and then notifies the owner, so onChanged sees the stored state.
        // Returning true lets every leave go ahead, forced or not.
        PersistentFilters.store(filters);

        onChanged.run();

        return true;
    }

    /**
     * Hides the view while filters is still null; otherwise shows it and pushes the full filter
     * state, so each handler only needs to change the model and call this.
     */
    private void present() {
        FiltersView view = this.view == null ? null : this.view.get();
        if(view == null) return;

        if(filters == null) {
            view.hide();
        } else {
            view.show();
            view.update(filters);
        }
    }

    void selectPlotOrder(int order) {
        if(filters != null) {
            filters.selectPlotOrder(order);
            present();
        }
    }

    void onPlotNameChanged(String name) {
        if(filters != null) {
            filters.plotName = name;
            present();
        }
    }

    void selectVisibleHeader(int mmId) {
        if(filters != null) {
            filters.toggleVisibleHeader(mmId);
            present();
        }
    }

    void expandVisibleHeaders() {
        if(filters != null) {
            filters.expandVisibleHeaders();
            present();
        }
    }

    void selectVisit(int visitId) {
        if(filters != null) {
            filters.toggleVisit(visitId);
            present();
        }
    }

    void expandVisits() {
        if(filters != null) {
            filters.expandVisits();
            present();
        }
    }

    /**
     * No null check on filters here: the caller supplies the dimension group, which already
     * belongs to loaded filters.
     */
    void selectDimension(OverviewFilters.DimFilters dim, int brameTorId, int dimensionId) {
        dim.toggleDim(brameTorId, dimensionId);
        present();
    }

    void expandDimensionMeta(OverviewFilters.DimFilters dim, int metaId) {
        dim.toggleExpanded(metaId);
        present();
    }

    void selectChoice(int brameTorId, int choiceId) {
        if(filters != null) {
            filters.toggleChoice(brameTorId, choiceId);
            present();
        }
    }

    void expandChoiceList(int metaId) {
        if(filters != null) {
            filters.toggleExpanded(metaId);
            present();
        }
    }

    /**
     * Any direction other than UP moves the header down.
     */
    @Override
    public void move(int mmId, OrderActionView.Direction dir) {
        if (filters != null) {
            if (dir.equals(OrderActionView.Direction.UP))
                filters.moveHeaderUp(mmId);
            else
                filters.moveHeaderDown(mmId);

            present();
        }
    }

    /**
     * Unlike most handlers, these three do not check for null, so they expect the filters to be
     * loaded already.
     */
    @Override
    public void onDateSelected(Date date) {
        this.filters.date = date;
        present();
    }

    @Override
    public void onOpenObservationSearch() {
        ObservationsSearchPresenter presenter = new ObservationsSearchPresenter(
                this.router, this.filters);

        this.router.open(presenter, "observations-search", null);
    }

    @Override
    public void onObservationRemoved(int selectedMMIdx) {
        this.filters.removeSelectedMM(selectedMMIdx);
        present();
    }

    void onDone() {
        this.router.back();
    }

    /**
     * The row and column handlers below share one pattern: each ignores calls before loading,
     * passes the list index or value to OverviewFilters, and then redraws.
     */
    public void addRowNumberInput() {
        if (filters != null) {
            filters.addRowNumberInput();
            present();
        }
    }

    public void addRowRangeInput() {
        if (filters != null) {
            filters.addRowRangeInput();
            present();
        }
    }

    public void deleteRowNumberInput(int index) {
        if (filters != null) {
            filters.deleteRowNumberInput(index);
            present();
        }
    }

    public void deleteRowRangeInput(int index) {
        if (filters != null) {
            filters.deleteRowRangeInput(index);
            present();
        }
    }

    public void onRowValueChange(int index, Integer value) {
        if (filters != null) {
            filters.onRowValueChange(index, value);
            present();
        }
    }

    public void onRowValueRangeChange(int index, Range<Integer> value) {
        if (filters != null) {
            filters.onRowValueRangeChange(index, value);
            present();
        }
    }

    public void addColumnNumberInput() {
        if (filters != null) {
            filters.addColumnNumberInput();
            present();
        }
    }

    public void addColumnRangeInput() {
        if (filters != null) {
            filters.addColumnRangeInput();
            present();
        }
    }

    public void deleteColumnNumberInput(int index) {
        if (filters != null) {
            filters.deleteColumnNumberInput(index);
            present();
        }
    }

    public void deleteColumnRangeInput(int index) {
        if (filters != null) {
            filters.deleteColumnRangeInput(index);
            present();
        }
    }

    public void onColumnValueChange(int index, Integer value) {
        if (filters != null) {
            filters.onColumnValueChange(index, value);
            present();
        }
    }

    public void onColumnValueRangeChange(int index, Range<Integer> value) {
        if (filters != null) {
            filters.onColumnValueRangeChange(index, value);
            present();
        }
    }

    @Override
    public void onSearchTermChanged(String term) {
        // An unchanged term returns early to skip a redraw; term must be non-null, since equals is
        // called on it.
        if (this.filters == null) return;

        if(term.equals(this.filters.getMMSearchTermForUnit())) return;
        this.filters.setMMSearchTermForUnit(term);
        this.present();
    }

    @Override
    public void onUnitSelected(int brameTorIndex, int unitIndex) {
        if (this.filters == null) return;

        // Choosing the unit that is already selected does nothing, so no redraw happens.
        if(this.filters.isUnitSelected(brameTorIndex, unitIndex)) return;
        this.filters.selectUnit(brameTorIndex, unitIndex);
        this.present();
    }
}
