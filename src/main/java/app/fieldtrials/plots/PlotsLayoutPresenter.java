package app.fieldtrials.plots;

import app.screen.ActionListener;

import app.functions.Consumer2;

import app.lang.Unit2;

import app.di.ServiceLocator;

import app.messages.android.Logger;
import app.messages.android.TaskQueue;

import app.models.DatasetDimensionModel;
import app.models.PlotModel;

import app.plot.DimensionGridModel;
import app.plot.PlotGridModel;
import app.plot.StringLookup;

import app.appbar.AppBarPresenter;

import com.belvania.fieldtrials.router.ScreenRouter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Plot grid screen. When it closes, the chosen plot id goes to resultListener.
 */
public class PlotsLayoutPresenter implements AppBarPresenter, ActionListener {

    private WeakReference<PlotsLayoutView> viewRef = new WeakReference<>(null);
    private final TaskQueue taskQueue = new TaskQueue();
    private final ScreenRouter router;
    private final PlotGridModel model;
    private final Consumer2 resultListener;
    private String selectedId = null;

    public PlotsLayoutPresenter(ScreenRouter router, PlotGridModel model, Consumer2 resultListener) {
        this.router = router;
        this.resultListener = resultListener;
        this.model = model;
        this.model.setOnChangeListener(() -> onModelChanged());
    }

    private DimensionGridModel currentState() {
        return model.getDataProvider();
    }

    /**
     * Queued screen results wait until the model is no longer loading; the view redraws either
     * way.
     */
    private Unit2 onModelChanged() {
        if (!model.getLoadingFlow().getValue()) {
            taskQueue.runPending();
        }
        refreshView();
        return null;
    }

    private void onPlotRequest(String action, Bundle args) {
        if (action.equals("CreatePlotPresenter")) {
            if (args != null) {
                // With no args nothing happens. A missing key reads as 0 through Bundle.getInt.
                createPlot(args.getInt("range"), args.getInt("col"));
            }
        }
    }

    @Override
    public void onBackPressed() {
        router.goBack();
    }

    @Override
    public void onScreenResult(ScreenRouter router, String action, Bundle args, Bundle state, Runnable cb) {
        // Results are not handled here. They run on the next model change that finds loading off.
        taskQueue.enqueue(() -> onPlotRequest(action, args));
    }

    public void onPrevious(int col) {
        model.insertColumn(col, this::refreshView);
    }

    public void onNext(int col) {
        // Inserts after col, e.g. col 2 inserts at 3.
        model.insertColumn(col + 1, this::refreshView);
    }

    public void createPlot(int range, int col) {
        // The same keys are read back in onPlotRequest to reopen the editor for this cell.
        Bundle bundle = new Bundle();
        bundle.putInt("range", range);
        bundle.putInt("col", col);
        StringLookup lookup = ServiceLocator.inject(StringLookup.class).getValue();
        DimensionGridModel grid = currentState();
        DatasetDimensionModel siteDdm = model.getSiteDataset();
        String name = model.getTrialName();
        // Without a site dataset or a trial name, the editor is not opened and only a log line
        // records it.
        if (siteDdm == null) {
            Logger.log("PlotsLayoutPresenter", "site DDM is null");
        } else if (name == null) {
            Logger.log("PlotsLayoutPresenter", "trial crop id is null");
        } else {
            CellEditorPresenter presenter = new CellEditorPresenter(
                router,
                model,
                grid,
                lookup,
                name,
                model.getFirstPlotNumber(),
                range,
                col
            );
            router.pushScreen(
                presenter,
                "CreatePlotPresenter",
                bundle
            );
        }
    }

    public void onDeleteRow(int range) {
        model.insertRow(range, this::refreshView);
    }

    public void onInsertRowAfter(int range) {
        model.insertRow(range + 1, this::refreshView);
    }

    public void selectPlot(int range, int col) {
        PlotModel plot = model.getPlot(range, col);
        // An empty cell gives a null id, and the screen still closes.
        selectedId = plot == null ? null : plot.getId();
        onBackPressed();
    }

    public void onClear(int col) {
        model.clearColumn(col, this::refreshView);
    }

    public void onMove(int range, int col) {
        model.movePlot(col, range, this::refreshView);
    }

    public void onRemove(int range) {
        model.removeRow(range, this::refreshView);
    }

    @Override
    public View createView(Context context) {
        PlotsLayoutView plotView = new PlotsLayoutView(context, null);
        this.viewRef = new WeakReference<>(plotView);
        plotView.setPresenter(this);
        refreshView();
        return plotView;
    }

    @Override
    public void onCloseRequested(boolean animated, Consumer2 result) {
        // The selection, possibly null, is delivered before the close is allowed.
        this.resultListener.accept((Object) selectedId);
        result.accept((Object) true);
    }

    private Unit2 refreshView() {
        PlotsLayoutView view = viewRef.get();
        if (view != null) {
            view.render(model);
        }
        return null;
    }
}
