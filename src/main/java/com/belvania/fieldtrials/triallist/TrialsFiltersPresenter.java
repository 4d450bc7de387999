/*
 * Runs the filter screen over a TrialsFilters instance it shares with its caller, editing it in
 * place and saving after each pick. onDone runs both when the screen is left and from onSave,
 * which then routes back.
 */
package com.belvania.fieldtrials.triallist;

import android.content.Context;
import android.view.View;

import com.belvania.fieldtrials.router.Router;
import com.belvania.fieldtrials.router.RouterPresenter;

import java.lang.ref.WeakReference;

class TrialsFiltersPresenter implements RouterPresenter {
    public static final String NAME = "TRIALS_FILTER";

    private final Router router;
    private final TrialsFilters filters;
    private final Runnable onDone;
    private WeakReference<TrialsFiltersView> view = new WeakReference<>(null);

    TrialsFiltersPresenter(Router router, TrialsFilters filters, Runnable onDone) {
        this.router = router;
        this.filters = filters;
        this.onDone = onDone;
    }


    public View openView(Context ctx) {
        final TrialsFiltersView view = new TrialsFiltersView(ctx, null);
        this.view = new WeakReference<>(view);
        view.attach(this);
        present();
        return view;
    }

    private void present() {
        final TrialsFiltersView view = this.view.get();
        if (view != null) {
            view.update(filters);
        }
    }

    /**
     * Field 0 is crop, 1 is partner and 2 is customer, and item indexes the matching option list,
     * so it must be in range. Any other field only saves again.
     */
    void onSelected(int field, int item) {
        if (field == 0) {
            filters.cropId = filters.cropOptions.get(item).id;
        }
        if (field == 1) {
            filters.partnerId = filters.partnerOptions.get(item).id;
        }
        if (field == 2) {
            filters.customerId = filters.customerOptions.get(item).id;
        }
        filters.save();
    }

    @Override
    public boolean leave(boolean fromChild) {
        onDone.run();
        return true;
    }

    void onSave() {
        onDone.run();
        router.back();
    }
}
