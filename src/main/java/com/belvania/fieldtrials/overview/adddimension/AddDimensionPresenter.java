/*
 * Connects the add-dimension form to its view. It pushes the form state to the view after each
 * change. Once a valid name is saved, it leaves the screen and passes the new dimension to the
 * callback given at construction.
 */
package com.belvania.fieldtrials.overview.adddimension;

import android.content.Context;
import android.view.View;

import androidx.core.util.Consumer;

import com.belvania.fieldtrials.appbar.AppBarPresenter;
import com.belvania.fieldtrials.appbar.AppBarRouterPresenter;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.DimensionMeta;
import com.belvania.fieldtrials.router.ScreenRouter;

import screens.ActionListener;

import java.lang.ref.WeakReference;

public class AddDimensionPresenter implements ActionListener {
    public static final String NAME = "add-dimension";
    private ScreenRouter router;
    private Consumer<Dimension> onDimensionCreated;
    private AppBarPresenter appBarPresenter;
    private AddDimension data;
    /**
     * Held weakly so the presenter does not keep a discarded view alive; present does nothing
     * before createView or once the view is gone.
     */
    private WeakReference<AddDimensionView> view;

    public AddDimensionPresenter(ScreenRouter router, String trialId, DimensionMeta dm, Consumer<Dimension> onDimensionCreated) {
        this.router = router;
        this.onDimensionCreated = onDimensionCreated;
        this.appBarPresenter = new AppBarRouterPresenter(router);

        data = new AddDimension(trialId, dm);
    }

    @Override
    public View createView(Context ctx) {
        AddDimensionView view = new AddDimensionView(ctx, null);
        view.getAppBar().setNavigationListener(appBarPresenter);
        view.attach(this);

        this.view = new WeakReference<>(view);
        present();
        return view;
    }

    private void present() {
        AddDimensionView view = this.view == null ? null : this.view.get();
        if (view != null) {
            view.update(data);
        }
    }

    void updateDimensionName(String text) {
        data.updateDimensionName(text);
        present();
    }

    void saveDimension() {
        if (data.validate()) {
            data.createDimension(dimension -> {
                // Navigates back before handing the dimension on, so the callback runs after this
                // screen has been left.
                router.goBack();
                onDimensionCreated.accept(dimension);
            });
        } else {
            // An invalid name only re-presents, so the new error shows.
            present();
        }
    }
}
