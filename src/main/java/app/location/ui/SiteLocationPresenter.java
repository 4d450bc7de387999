package app.location.ui;

import app.presenter.ActionListener;
import app.presenter.PresenterHelper;

import Cg.Q_2;

import Qe.O_2;

import analytics.AnalyticsEventSink;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import app.trial.FormViewModel;

import c7.I_2;

import com.belvania.fieldtrials.router.ScreenRouter;

import siteselection.SiteSelectionCoroutines;

import app.ui2.ResourceProvider;

import java.lang.ref.WeakReference;

/**
 * Presenter for the site form. It holds its view only weakly, so a discarded view can be
 * collected. It redraws the view after every model change.
 */
public class SiteLocationPresenter implements ActionListener {
    private FormViewModel model;
    private ScreenRouter router;
    private WeakReference<LocationFormView> viewRef = new WeakReference<>(null);

    public SiteLocationPresenter(ScreenRouter router, PlaceholderProvider placeholderProvider, AnalyticsEventSink analyticsEventSink, ResourceProvider resourceProvider, Bundle bundle, Bundle bundle2) {
        this.router = router;
        Class<FormViewModel> cls = FormViewModel.class;
        // The trial id comes from the second bundle. Bundle.getInt yields 0 when the key is
        // missing.
        final int i = bundle2.getInt("trial_id");
        this.model = (FormViewModel) Qh.b_2.e(cls, null, () -> {
            return new Ih.a_2(I_2.j(i), Boolean.FALSE);
        }).getValue();
        // Redraws once loading reports back. The second callback ignores its argument.
        SiteSelectionCoroutines.loadFromViewModel(Q_2.b(), this.model, obj -> {
            return loadFromViewModel((O_2) obj);
        }, obj2 -> {
            return null;
        });
    }

    private O_2 loadFromViewModel(O_2 unit) {
        refreshView();
        return null;
    }

    /**
     * True closes this screen. Otherwise the form is redrawn from the model.
     */
    private O_2 onSiteChecked(Boolean flag) {
        if (flag) {
            this.router.goBack();
        } else {
            refreshView();
        }
        return null;
    }

    /**
     * Does nothing while no view exists or after the view has been collected.
     */
    private void refreshView() {
        LocationFormView locationFormView = this.viewRef.get();
        if (locationFormView != null) {
            locationFormView.render(this.model);
        }
    }

    @Override
    public void onResume() {
        refreshView();
    }

    @Override
    public void subscribe(F2.a_2 consumer) {
        PresenterHelper.subscribe(this, consumer);
    }

    @Override
    public void navigate(ScreenRouter screenRouter, String str, Bundle bundle, Bundle bundle2, Runnable runnable) {
        PresenterHelper.navigate(this, screenRouter, str, bundle, bundle2, runnable);
    }

    @Override
    public void saveState(Bundle bundle) {
        PresenterHelper.saveState(this, bundle);
    }

    @Override
    public void onDetach() {
        PresenterHelper.onDetach(this);
    }

    @Override
    public View createView(Context context) {
        LocationFormView locationFormView = new LocationFormView(context, null);
        // The view must be stored before the first refresh, or that render would find no view.
        this.viewRef = new WeakReference<>(locationFormView);
        locationFormView.setPresenter(this);
        refreshView();
        return locationFormView;
    }

    @Override
    public void checkEnabled(boolean z, F2.a_2 consumer) {
        // Reports enabled only while the model is not submitting.
        consumer.accept(!this.model.getSubmittingFlow().getValue());
    }

    void openSettings() {
        this.router.goBack();
    }

    void setTrialOption(int num) {
        this.model.selectType(num);
        refreshView();
    }

    void setTrialLevel(int num) {
        this.model.selectRegion(num);
        refreshView();
    }

    void showSelectSiteLocation() {
        ScreenRouter screenRouter = this.router;
        // The map screen edits this same model, so a point picked there shows up here on the next
        // render.
        screenRouter.pushScreen(new SiteLocationMapPresenter(screenRouter, this.model), "SELECT_SITE_LOCATION", null);
    }

    void setTrialName(String str) {
        this.model.setName(str);
        refreshView();
    }

    void setTrialCategory(int num) {
        this.model.selectCategory(num);
        refreshView();
    }

    void requestSiteCheck() {
        // The result is handled in onSiteChecked.
        SiteSelectionCoroutines.checkViewModel(Q_2.b(), this.model, obj -> {
            return onSiteChecked((Boolean) obj);
        });
    }

    void setTrialStatus(int num) {
        this.model.selectSubsection(num);
        refreshView();
    }
}
