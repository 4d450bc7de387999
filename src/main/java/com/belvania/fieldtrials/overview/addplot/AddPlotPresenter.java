/*
 * Runs the add-plot screen. The constructor asks Dao.plot to load the form state, and createView
 * builds the view separately, so either one can be ready first. present() pushes the form into the
 * view only once both exist. Each user action coming from the view (updateDimensionName,
 * updateDimensionSelection, savePlot) changes the AddPlot state and then redraws the view from it.
 */
package com.belvania.fieldtrials.overview.addplot;

import android.content.Context;
import android.view.View;

import androidx.core.util.Consumer;

import com.belvania.fieldtrials.appbar.AppBarPresenter;
import com.belvania.fieldtrials.appbar.AppBarRouterPresenter;
import com.belvania.fieldtrials.router.ScreenRouter;
import com.belvania.fieldtrials.utils.Dao;

import java.lang.ref.WeakReference;

import screens.ActionListener;

public class AddPlotPresenter implements ActionListener {
    public static String NAME = "add-plot";

    private ScreenRouter router;
    private Consumer<String> onPlotCreated;
    /**
     * Held weakly so the presenter does not keep a discarded view alive; present() and the focus
     * step both check for a cleared reference.
     */
    private WeakReference<AddPlotView> view;
    private AppBarPresenter appBarPresenter;
    private AddPlot data;

    public AddPlotPresenter(ScreenRouter router, String masterPlotId, String ddmId, Consumer<String> onPlotCreated) {
        this.router = router;
        this.onPlotCreated = onPlotCreated;
        this.appBarPresenter = new AppBarRouterPresenter(router);
        Dao.plot.runThrowing(
                () -> AddPlot.fetch(masterPlotId, ddmId),
                data -> {
                    // The loaded form arrives here; the present() call that follows covers the
                    // case where createView already ran before the data came in.
                    this.data = data;
                    present();
                }
        );
    }

    @Override
    public View createView(Context ctx) {
        AddPlotView theView = new AddPlotView(ctx, null);
        theView.getAppBar().setNavigationListener(appBarPresenter);
        theView.attach(this);
        view = new WeakReference<>(theView);
        // If the data has not loaded yet, this does nothing, and the load callback draws the view
        // later.
        present();
        return theView;
    }

    private void present() {
        AddPlotView addPlotView = view == null ? null : view.get();
        if (data != null && addPlotView != null) {
            addPlotView.update(data);
        }
    }

    void updateDimensionName(String name) {
        data.updateDimensionName(name);
        present();
    }

    void savePlot() {
        if (data == null) {
            return;
        }
        if (data.validate()) {
            data.createPlot(
                    newPlotId -> {
                        // On success the screen is left first, and then the caller receives the
                        // new plot's id.
                        router.goBack();
                        onPlotCreated.accept(newPlotId);
                    }
            );
        } else {
            // A failed validate() has set the error text; redrawing shows it.
            present();
        }
    }

    void updateDimensionSelection(int selection) {
        data.updateSelectedOption(selection);
        present();
        // The name field gets focus only when the last option, the create-new entry, is picked.
        if (data.showEditDimensionName()) {
            AddPlotView addPlotView = view == null ? null : view.get();
            if (addPlotView != null) {
                addPlotView.focusEditName();
            }
        }
    }
}
