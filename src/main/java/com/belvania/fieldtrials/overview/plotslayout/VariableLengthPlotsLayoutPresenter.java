/*
 * Drives the variable-length plot layout screen. It starts loading the model when constructed and
 * pushes each state change to the view when one is open. It also records which plot the user chose
 * so that leave can hand that plot's id to onDone.
 */
package com.belvania.fieldtrials.overview.plotslayout;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.core.util.Consumer;

import com.belvania.fieldtrials.appbar.AppBarPresenter;
import com.belvania.fieldtrials.backend.db.models.Plot;
import com.belvania.fieldtrials.backend.db.models.Trial;
import com.belvania.fieldtrials.router.Router;
import com.belvania.fieldtrials.router.RouterPresenter;
import com.belvania.fieldtrials.utils.OnReady;

import java.lang.ref.WeakReference;

public class VariableLengthPlotsLayoutPresenter implements AppBarPresenter, RouterPresenter {
    public static final String NAME = "VariableLengthPlotsLayoutPresenter";

    private final Router router;
    private final Consumer<String> onDone;
    private final VariableLengthPlotsLayoutModel layout;

    private WeakReference<VariableLengthPlotsLayoutView> viewRef = new WeakReference<>(null);

    private final OnReady onReady = new OnReady();

    private String plotIdOnBack = null;

    public VariableLengthPlotsLayoutPresenter(Router router, Trial trial, String siteId, Consumer<String> onDone) {
        this.router = router;
        this.onDone = onDone;
        this.layout = new VariableLengthPlotsLayoutModel(trial, siteId);
        // Every state change redraws the view, and onReady fires once loading has finished.
        layout.load(() -> {
            if (!layout.isLoading()) {
                onReady.ready();
            }
            present();
        });
    }

    @Override
    public View openView(Context context) {
        VariableLengthPlotsLayoutView view = new VariableLengthPlotsLayoutView(context, null);
        // A weak reference does not keep the view alive; once the view is collected, present finds
        // nothing and skips the update.
        viewRef = new WeakReference<>(view);
        view.attach(this);
        present();
        return view;
    }

    @Override
    public void onBack() {
        router.back();
    }

    @Override
    public boolean leave(boolean allComplete) {
        // Passes null when no plot was chosen.
        onDone.accept(plotIdOnBack);
        return true;
    }

    @Override
    public void open(Router router, String oldState, Bundle args, Bundle savedInstanceState, Runnable callback) {
        // Do nothing
    }

    private void present() {
        VariableLengthPlotsLayoutView view = viewRef.get();
        if (view != null) {
            view.update(layout);
        }
    }

    public void onGoToPlot(int pos) {
        Plot p = layout.plot(pos);
        // An empty cell records null; the id is stored before going back so leave can report it.
        plotIdOnBack = p == null ? null : p.id;
        onBack();
    }
}
