/*
 * Connects the plot layout screen to PlotsLayoutModel. It loads the model on construction,
 * forwards each grid action from the view to the model, and redraws the view whenever the model
 * reports a state change. Adding a plot opens a plot creation screen through the router, built
 * from providers derived from the model's plots, dimension metas and treatments. Choosing a cell
 * records that cell's plot id and navigates back, and leave then hands the id, or null, to the
 * onDone consumer.
 */
package com.belvania.fieldtrials.overview.plotslayout;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.elberix.evrivel.quicktrialscore.plot.PlotCreationDataProvider;
import com.elberix.evrivel.quicktrialscore.plot.SimplePlotCreationDataProvider;
import com.elberix.evrivel.quicktrialscore.plot.TreatmentPlotCreationDataProvider;
import com.elberix.evrivel.quicktrialscore.plot.TrialPlotDetailsProvider;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarPresenter;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.Plot;
import com.belvania.fieldtrials.backend.db.models.Trial;
import com.belvania.fieldtrials.createplot.CropVarietyCreator;
import com.belvania.fieldtrials.createplot.DefaultDimensionCreator;
import com.belvania.fieldtrials.createplot.DefaultField;
import com.belvania.fieldtrials.createplot.PlotCreator;
import com.belvania.fieldtrials.createplot.PlotDimensionLinkCreator;
import com.belvania.fieldtrials.createplot.treatment.DefaultTreatmentFactorProvider;
import com.belvania.fieldtrials.createplot.treatment.DefaultTreatmentProvider;
import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface;
import com.belvania.fieldtrials.router.Router;
import com.belvania.fieldtrials.router.RouterPresenter;
import com.belvania.fieldtrials.utils.Dao;
import com.belvania.fieldtrials.utils.LogUtils;
import com.belvania.fieldtrials.utils.OnReady;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

public class PlotsLayoutPresenter implements AppBarPresenter, RouterPresenter {
    public static final String NAME = "PlotsLayoutPresenter";

    /**
     * Weak, so the presenter does not keep a closed view alive; present does nothing while the
     * reference is empty.
     */
    private WeakReference<PlotsLayoutView> viewRef = new WeakReference<>(null);
    /**
     * Marked ready once the first load ends; open passes its work through it so that the work
     * waits for the layout.
     */
    private final @NonNull OnReady onReady = new OnReady();
    private final @NonNull Router router;
    private final @NonNull Consumer<String> onDone;
    /**
     * Set by onGoToPlot and delivered by leave; it stays null when no plot was chosen or the
     * chosen cell was empty.
     */
    private @Nullable String plotIdOnBack = null;
    private final @NonNull PlotsLayoutModel layout;
    private final @NonNull Lazy<ResourceProviderInterface> resourceProvider =
        KoinJavaComponent.inject(ResourceProviderInterface.class);

    public PlotsLayoutPresenter(@NonNull Router router, @NonNull Trial trial, @Nullable String siteId,
        @NonNull Consumer<String> onDone) {
        this.router = router;
        this.onDone = onDone;
        this.layout = new PlotsLayoutModel(trial, siteId);
        // This callback runs both when loading starts and when it ends, so the view also sees the
        // loading state.
        layout.load(() -> {
            if (!layout.isLoading()) {
                onReady.ready();
            }
            present();
        });
    }

    @NonNull
    @Override
    public View openView(@NonNull Context context) {
        PlotsLayoutView view = new PlotsLayoutView(context, null);
        viewRef = new WeakReference<>(view);
        view.attach(this);
        // Pushes the model's current state into the new view, which also covers a load that
        // finished before any view existed.
        present();
        return view;
    }

    @Override
    public void open(@NonNull Router router, @NonNull String name, @Nullable Bundle extras, @Nullable Bundle state, @NonNull Runnable next) {
        onReady.run(
            () -> {
                // When open is called with the plot creation screen's name and with extras
                // carrying range and col, plot creation for that same cell is started again
                // through onAddPlot.
                if (name.equals("CreatePlotPresenter") && extras != null) {
                    onAddPlot(extras.getInt("range"), extras.getInt("col"));
                }
            });
    }

    @Override
    public void onBack() {
        router.back();
    }

    @Override
    public boolean leave(boolean isExplicit) {
        // The chosen plot id, or null, is handed over on every leave, and leaving is always
        // allowed.
        onDone.accept(plotIdOnBack);
        return true;
    }

    private void present() {
        PlotsLayoutView view = viewRef.get();
        if (view != null) {
            view.update(layout);
        }
    }

    public void onGoToPlot(int range, int col) {
        Plot plot = layout.plot(range, col);
        plotIdOnBack = plot == null ? null : plot.id;
        onBack();
    }

    public void onAddColumnLeft(int col) {
        layout.addColumn(col, this::present);
    }

    public void onAddColumnRight(int col) {
        // addColumn inserts before the given 1-based column, so adding to the right targets col +
        // 1; onAddRangeBelow does the same for ranges.
        layout.addColumn(col + 1, this::present);
    }

    public void onAddRangeAbove(int range) {
        layout.addRange(range, this::present);
    }

    public void onAddRangeBelow(int range) {
        layout.addRange(range + 1, this::present);
    }

    public void onRemoveColumn(int col) {
        layout.removeColumn(col, this::present);
    }

    public void onRemoveRange(int range) {
        layout.removeRange(range, this::present);
    }

    /**
     * The range and col extras are what open reads back later. The first site dimension meta is
     * passed to PlotCreator; without one, only a log line is written and no screen opens.
     */
    public void onAddPlot(int range, int col) {
        Bundle extras = new Bundle();
        extras.putInt("range", range);
        extras.putInt("col", col);

        DefaultDimensionCreator dimensionCreator = new DefaultDimensionCreator();
        TrialPlotDetailsProvider plotDetailsProvider = getTrialPlotDetailsProvider();
        PlotCreationDataProvider dataProvider = getDataProvider(plotDetailsProvider);
        DatasetDimensionMeta siteDDM = null;
        for (DatasetDimensionMeta ddm : layout.ddms) {
            if (ddm.dimensionMeta.isSite()) {
                siteDDM = ddm;
                break;
            }
        }

        if (siteDDM == null) {
            LogUtils.i(NAME, "site DDM is null");
            return;
        }

        router.open(
            new CreatePlotPresenter(
                router,
                dataProvider,
                new PlotCreator(layout,
                    dataProvider,
                    plotDetailsProvider,
                    range,
                    col,
                    siteDDM),
                dimensionCreator,
                new CropVarietyCreator(layout.trial.crop.id, dimensionCreator),
                new PlotDimensionLinkCreator(layout.trial.id)
            ),
            "CreatePlotPresenter",
            extras
        );
    }

    public void onRemovePlot(int range, int col) {
        layout.remove(range, col, this::present);
    }

    @NonNull
    private TrialPlotDetailsProvider getTrialPlotDetailsProvider() {
        return new TrialPlotDetailsProvider(
                new DefaultTreatmentProvider(Dao.treatment),
                new DefaultTreatmentFactorProvider(Dao.treatmentFactor),
                layout.plots,
                layout.ddms
        );
    }

    /**
     * Builds, for each dimension meta id, the choices for the creation form. It merges the meta's
     * own dimensions with those recommended for the trial under the same dimension meta through a
     * set, then sorts them by name. A database failure is logged and leaves the map with whatever
     * entries were built before it. Trials without treatments get the simple provider; others get
     * the treatment provider with the localized treatment label.
     */
    @NonNull
    private PlotCreationDataProvider getDataProvider(TrialPlotDetailsProvider trialPlotDetailsProvider) {
        Map<String, List<DefaultField>> dimensionMap = new HashMap<>();
        Multimap<String, Dimension> recommendedDimensions =
                MultimapBuilder.hashKeys().arrayListValues().build();
        try {
            List<String> dimensionIds =
                    Dao.dimension.getRecommendedDimensionIds(layout.trial.id);
            if (!dimensionIds.isEmpty()) {
                List<Dimension> dimensions = Dao.dimension.queryBuilder()
                        .where()
                        .in("_id", dimensionIds)
                        .query();
                for (Dimension dimension: dimensions) {
                    recommendedDimensions.put(dimension.dimensionMeta.id, dimension);
                }
            }
            for (DatasetDimensionMeta ddm : layout.ddms) {
                Set<Dimension> combined = new HashSet<>(ddm.getDimensions());
                combined.addAll(recommendedDimensions.get(ddm.dimensionMeta.id));
                List<Dimension> allDimensions = new ArrayList<>(combined);

                Collections.sort(allDimensions, (a, b) -> a.name.compareTo(b.name));
                List<DefaultField> dimensions = new ArrayList<>();
                for (int i = 0; i < allDimensions.size(); i++) {
                    dimensions.add(new DefaultField(allDimensions.get(i).id, allDimensions.get(i).name));
                }
                dimensionMap.put(ddm.id, dimensions);
            }
        } catch (SQLException e) {
            LogUtils.e(NAME, "unable to get recommended dimensions", e);
        }

        if (layout.treatments.isEmpty()) {
            return new SimplePlotCreationDataProvider(dimensionMap, layout.ddms);
        } else {
            return new TreatmentPlotCreationDataProvider(trialPlotDetailsProvider,
                    dimensionMap,
                    layout.ddms,
                    resourceProvider.getValue().getString(R.string.treatment));
        }
    }
}
