/*
 * Backs the plot layout screen. It loads the plot grid, redraws PlotsLayoutView after each model
 * change or grid edit, and turns cell menu actions into row, column and plot calls on
 * PlotGridModel. Picking a cell records its plot id and goes back, and close hands that id to the
 * result listener. createPlot pushes CellEditorPresenter under the action "CreatePlotPresenter"
 * with the range and column in a bundle. restoreScreen routes requests through taskQueue, which
 * onModelChanged marks ready only once loading has ended.
 */
package app.fieldtrials.plots;

import screens.ActionListener;

import androidx.core.util.Consumer;

import kotlin.Unit;

import org.koin.java.KoinJavaComponent;

import app.messages.android.Logger;
import com.belvania.fieldtrials.utils.OnReady;

import app.models.DatasetDimensionMetaModel;
import app.models.PlotModel;

import app.plot.DimensionGridModel;
import app.plot.PlotGridModel;
import app.plot.StringLookup;

import com.belvania.fieldtrials.appbar.AppBarPresenter;

import com.belvania.fieldtrials.router.ScreenRouter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.lang.ref.WeakReference;

public class PlotsLayoutPresenter implements AppBarPresenter, ActionListener {

    private WeakReference<PlotsLayoutView> viewRef = new WeakReference<>(null);
    /**
     * Holds requests from restoreScreen until onModelChanged sees the loading flow read false and
     * marks it ready.
     */
    private final OnReady taskQueue = new OnReady();
    private final ScreenRouter router;
    private final PlotGridModel model;
    private final Consumer resultListener;
    private String selectedId = null;

    public PlotsLayoutPresenter(ScreenRouter router, PlotGridModel model, Consumer resultListener) {
        this.router = router;
        this.resultListener = resultListener;
        this.model = model;
        this.model.setOnChangeListener(() -> onModelChanged());
        // Loads the site's grid; the change listener hears loading start and end.
        this.model.refresh(this::refreshView);
    }

    private DimensionGridModel currentState() {
        return model.getDataProvider();
    }

    private Unit onModelChanged() {
        if (!model.getLoadingFlow().getValue()) {
            taskQueue.ready();
        }
        refreshView();
        return null;
    }

    private void onPlotRequest(String action, Bundle args) {
        // The action string and the "range" and "col" keys match those used by createPlot. Missing
        // keys read as 0 from Bundle.getInt.
        if (action.equals("CreatePlotPresenter")) {
            if (args != null) {
                createPlot(args.getInt("range"), args.getInt("col"));
            }
        }
    }

    @Override
    public void onBack() {
        router.goBack();
    }

    @Override
    public void restoreScreen(ScreenRouter router, String action, Bundle args, Bundle state, Runnable cb) {
        taskQueue.run(() -> onPlotRequest(action, args));
    }

    public void onPrevious(int col) {
        // onPrevious inserts a column at col and onNext at col + 1, so for col 2 these are
        // positions 2 and 3. Each edit redraws through its callback.
        model.insertColumn(col, this::refreshView);
    }

    public void onNext(int col) {
        model.insertColumn(col + 1, this::refreshView);
    }

    public void createPlot(int range, int col) {
        Bundle bundle = new Bundle();
        bundle.putInt("range", range);
        bundle.putInt("col", col);
        StringLookup lookup = (StringLookup) KoinJavaComponent.inject(StringLookup.class).getValue();
        DimensionGridModel grid = currentState();
        DatasetDimensionMetaModel siteDdm = model.getSiteDataset();
        String name = model.getTrialName();
        // Without a site dataset or a trial name, only a log line is written and no screen is
        // pushed.
        if (siteDdm == null) {
            Logger.log("PlotsLayoutPresenter", "site DDM is null");
        } else if (name == null) {
            Logger.log("PlotsLayoutPresenter", "trial crop id is null");
        } else {
            // range becomes the editor's startIndex and col its endIndex. The trial name and first
            // dimension id are used for its lookups.
            CellEditorPresenter presenter = new CellEditorPresenter(
                router,
                model,
                grid,
                lookup,
                name,
                model.getFirstDimensionId(),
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
        // A cell with no plot records null, which close passes on.
        selectedId = plot == null ? null : plot.getId();
        onBack();
    }

    public void onClear(int col) {
        model.removeColumn(col, this::refreshView);
    }

    public void onMove(int range, int col) {
        // clearPlot takes the column first, then the range.
        model.clearPlot(col, range, this::refreshView);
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
    public void close(boolean animated, Consumer result) {
        this.resultListener.accept((Object) selectedId);
        result.accept((Object) true);
    }

    /**
     * Returns null for the Unit-typed callbacks it is passed to. Drawing is skipped when no view
     * is attached or the view has been collected.
     */
    private Unit refreshView() {
        PlotsLayoutView view = viewRef.get();
        if (view != null) {
            view.render(model);
        }
        return null;
    }
}
