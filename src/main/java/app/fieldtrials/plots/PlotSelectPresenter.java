package app.fieldtrials.plots;

import app.screen.ActionListener;

import app.functions.Consumer2;

import app.lang.Unit2;

import app.messages.android.TaskQueue;

import app.models.PlotModel;

import app.plot.PlotGridModel;

import app.appbar.AppBarPresenter;

import com.belvania.fieldtrials.router.ScreenRouter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * List picker over the plot model. On close it reports the picked plot id, or null if none was
 * picked.
 */
public class PlotSelectPresenter implements AppBarPresenter, ActionListener {

    private WeakReference<PlotSelectView> viewRef = new WeakReference<>(null);
    private final TaskQueue pendingRequests = new TaskQueue();
    private final ScreenRouter router;
    private final PlotGridModel model;
    private final Consumer2 resultListener;
    private String selectedId = null;

    public PlotSelectPresenter(ScreenRouter router, PlotGridModel model, Consumer2 resultListener) {
        this.router = router;
        this.resultListener = resultListener;
        this.model = model;
        this.model.setOnChangeListener(() -> onModelChanged());
    }

    /**
     * Unlike the layout screen, queued tasks run on every change, whether or not loading.
     */
    private Unit2 onModelChanged() {
        pendingRequests.runPending();
        refreshView();
        return null;
    }

    @Override
    public void onBackPressed() {
        router.goBack();
    }

    @Override
    public void onScreenResult(ScreenRouter router, String action, Bundle args, Bundle state, Runnable cb) {
    }

    public void onSelect(int position) {
        PlotModel plot = model.getPlotByIndex(position);
        // An index without a plot gives null, and the screen still closes.
        selectedId = plot == null ? null : plot.getId();
        onBackPressed();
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
    public void onCloseRequested(boolean animated, Consumer2 result) {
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
