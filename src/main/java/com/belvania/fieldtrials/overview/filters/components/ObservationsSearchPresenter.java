/*
 * Presenter for the observation search screen, opened by the router through openView, which builds
 * the view, attaches itself and the app bar presenter, then renders the current filters. User
 * edits flow from the view into the handler methods, which mutate the shared OverviewFilters and
 * call present() to re-render the whole view from it. Confirming only navigates back, since the
 * filters were already changed in place, and save persists them through PersistentFilters.
 */
package com.belvania.fieldtrials.overview.filters.components;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.belvania.fieldtrials.appbar.AppBarPresenter;
import com.belvania.fieldtrials.appbar.AppBarRouterPresenter;
import com.belvania.fieldtrials.overview.filters.model.OverviewFilters;
import com.belvania.fieldtrials.overview.filters.model.PersistentFilters;
import com.belvania.fieldtrials.router.Router;
import com.belvania.fieldtrials.router.RouterPresenter;

import java.lang.ref.WeakReference;

public class ObservationsSearchPresenter implements RouterPresenter {
    public static final String NAME = "observations-search";

    private Router router;
    private OverviewFilters filters;
    /**
     * Held weakly so the presenter does not keep a discarded view alive; present() silently does
     * nothing once the view is collected.
     */
    private WeakReference<ObservationsSearchView> view;
    private AppBarPresenter appBarPresenter;

    public ObservationsSearchPresenter(Router router, OverviewFilters filters) {
        this.router = router;
        this.filters = filters;
        appBarPresenter = new AppBarRouterPresenter(router);
    }

    @Override
    public View openView(Context context) {
        ObservationsSearchView view = new ObservationsSearchView(context, null);
        view.attach(this, appBarPresenter);
        this.view = new WeakReference<>(view);
        present();
        return view;
    }

    @Override
    public void save(Bundle outState) {
        PersistentFilters.store(filters);
    }

    private void present() {
        // Covers both a call before openView has run and a view that has already been collected.
        ObservationsSearchView view = this.view == null ? null : this.view.get();
        if (view != null && filters != null) {
            view.update(filters);
        }
    }

    void onSearchTermChanged(String searchTerm) {
        // Rendering sets the field's text, which fires the view's watcher and comes back here with
        // the same term; returning early stops that echo from re-rendering again.
        if (searchTerm.equals(filters.getMMSearchTerm())) {
            return;
        }

        filters.setMMSearchTerm(searchTerm);
        present();
    }

    void onToggleSelected(int idx) {
        // Here idx counts within the selected entries, which is why a tap on a selected row
        // removes it rather than toggling it.
        filters.removeSelectedMM(idx);
        present();
    }

    void onToggleSelectable(int idx) {
        // Here idx counts within the searchable list, as computed by the view's adapter for rows
        // below the second title.
        filters.toggleSelectableMM(idx);
        present();
    }

    void onConfirm() {
        router.back();
    }
}
