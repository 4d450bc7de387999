/*
 * Backs a plot picker screen. It loads the plot grid model, redraws PlotSelectView on each model
 * change, and records the id of the plot chosen by position. Choosing a plot goes back at once.
 * close then hands the recorded id to the result listener and passes true to its own callback;
 * that id is null if nothing was chosen.
 */
package app.fieldtrials.plots;

import screens.ActionListener;

import androidx.core.util.Consumer;

import kotlin.Unit;

import com.belvania.fieldtrials.utils.OnReady;

import app.models.PlotModel;

import app.plot.PlotGridModel;

import com.belvania.fieldtrials.appbar.AppBarPresenter;

import com.belvania.fieldtrials.router.ScreenRouter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.lang.ref.WeakReference;

public class PlotSelectPresenter implements AppBarPresenter, ActionListener {

    /**
     * Starts empty, so refreshView does nothing until createView attaches a view.
     */
    private WeakReference<PlotSelectView> viewRef = new WeakReference<>(null);
    private final OnReady pendingRequests = new OnReady();
    private final ScreenRouter router;
    private final PlotGridModel model;
    private final Consumer resultListener;
    private String selectedId = null;

    public PlotSelectPresenter(ScreenRouter router, PlotGridModel model, Consumer resultListener) {
        this.router = router;
        this.resultListener = resultListener;
        this.model = model;
        this.model.setOnChangeListener(() -> onModelChanged());
        // Loads the site's grid; the change listener hears loading start and end.
        this.model.refresh(this::onModelChanged);
    }

    private Unit onModelChanged() {
        // pendingRequests is marked ready on every change, whether the model is loading or not.
        pendingRequests.ready();
        refreshView();
        return null;
    }

    @Override
    public void onBack() {
        router.goBack();
    }

    @Override
    public void restoreScreen(ScreenRouter router, String action, Bundle args, Bundle state, Runnable cb) {
    }

    public void onSelect(int position) {
        PlotModel plot = model.getPlotByIndex(position);
        // A position with no plot records null, and the caller receives that null on close.
        selectedId = plot == null ? null : plot.getId();
        onBack();
    }

    @Override
    public View createView(Context context) {
        PlotSelectView view = new PlotSelectView(context, null);
        viewRef = new WeakReference<>(view);
        view.setPresenter(this);
        refreshView();
        return view;
    }

    @Override
    public void close(boolean animated, Consumer result) {
        this.resultListener.accept((Object) selectedId);
        result.accept((Object) true);
    }

    private void refreshView() {
        PlotSelectView view = viewRef.get();
        if (view != null) {
            view.render(model);
        }
    }
}
