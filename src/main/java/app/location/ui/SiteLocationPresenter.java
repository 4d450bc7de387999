/*
 * Presents the site creation form. It builds a FormViewModel for the trial id in the screen
 * arguments, loads it, and renders the LocationFormView again after each change. Every setter
 * writes one field to the model and then renders again, and save starts a check that returns to
 * the previous screen on success. The map picker is pushed with the same model, and resume renders
 * again so a point picked there shows in the form.
 */
package app.location.ui;

import screens.ActionListener;

import kotlinx.coroutines.CoroutineScopeKt;

import kotlin.Unit;

import analytics.AnalyticsEventSink;

import androidx.core.util.Consumer;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import app.trial.FormViewModel;

import kotlin.collections.CollectionsKt;

import org.koin.core.parameter.ParametersHolder;
import org.koin.java.KoinJavaComponent;

import com.belvania.fieldtrials.createsite.SitePermissionHandlerInterface;
import com.belvania.fieldtrials.router.ScreenRouter;

import siteselection.SiteSelectionCoroutines;

import app.ui2.ResourceProvider;

import java.lang.ref.WeakReference;

public class SiteLocationPresenter implements ActionListener {
    private FormViewModel model;
    private ScreenRouter router;
    private WeakReference<LocationFormView> viewRef = new WeakReference<>(null);

    public SiteLocationPresenter(ScreenRouter router, SitePermissionHandlerInterface permissionHandler, AnalyticsEventSink analyticsEventSink, ResourceProvider resourceProvider, Bundle screenState, Bundle args) {
        this.router = router;
        // Bundle.getInt yields 0 when the key is missing, so the model is then built for trial id
        // 0.
        final int trialId = args.getInt("trial_id");
        // The model is resolved through Koin with the trial id as its parameter value.
        this.model = (FormViewModel) KoinJavaComponent.inject(FormViewModel.class, null, () -> {
            return new ParametersHolder(CollectionsKt.mutableListOf((Object) trialId), Boolean.FALSE);
        }).getValue();
        // Loading runs on a new main scope. When it completes the form is rendered, and the second
        // callback does nothing.
        SiteSelectionCoroutines.loadFromViewModel(CoroutineScopeKt.MainScope(), this.model, obj -> {
            return loadFromViewModel((Unit) obj);
        }, obj2 -> {
            return null;
        });
    }

    private Unit loadFromViewModel(Unit unit) {
        refreshView();
        return null;
    }

    /**
     * A true result ends the screen. False renders again, so the form reflects the model after the
     * failed check.
     */
    private Unit onSiteChecked(Boolean flag) {
        if (flag) {
            this.router.goBack();
        } else {
            refreshView();
        }
        return null;
    }

    private void refreshView() {
        LocationFormView locationFormView = this.viewRef.get();
        if (locationFormView != null) {
            locationFormView.render(this.model);
        }
    }

    @Override
    public void resume() {
        refreshView();
    }

    @Override
    public void forEachMapView(Consumer consumer) {
        ActionListener.super.forEachMapView(consumer);
    }

    @Override
    public void restoreScreen(ScreenRouter router, String name, Bundle args, Bundle state, Runnable done) {
        ActionListener.super.restoreScreen(router, name, args, state, done);
    }

    @Override
    public void saveState(Bundle outState) {
        ActionListener.super.saveState(outState);
    }

    @Override
    public void pause() {
        ActionListener.super.pause();
    }

    @Override
    public View createView(Context context) {
        LocationFormView locationFormView = new LocationFormView(context, null);
        this.viewRef = new WeakReference<>(locationFormView);
        locationFormView.setPresenter(this);
        refreshView();
        return locationFormView;
    }

    @Override
    public void close(boolean confirmPending, Consumer consumer) {
        // Closing is allowed only when no submission is in progress, so the screen cannot be left
        // in the middle of a save.
        consumer.accept(!this.model.getSubmittingFlow().getValue());
    }

    void openSettings() {
        this.router.goBack();
    }

    void setTrialOption(int index) {
        this.model.selectType(index);
        refreshView();
    }

    void setTrialLevel(int index) {
        this.model.selectRegion(index);
        refreshView();
    }

    void showSelectSiteLocation() {
        ScreenRouter screenRouter = this.router;
        // The map presenter gets this same model, so its coordinate edits are visible here on the
        // next render.
        screenRouter.pushScreen(new SiteLocationMapPresenter(screenRouter, this.model), "SELECT_SITE_LOCATION", null);
    }

    void setTrialName(String name) {
        this.model.setName(name);
        refreshView();
    }

    void setTrialCategory(int index) {
        this.model.selectCategory(index);
        refreshView();
    }

    void requestSiteCheck() {
        // Each call starts a new main scope. Repeat taps are held off only because render disables
        // the save button while the submitting flow is true.
        SiteSelectionCoroutines.checkViewModel(CoroutineScopeKt.MainScope(), this.model, obj -> {
            return onSiteChecked((Boolean) obj);
        });
    }

    void setTrialStatus(int index) {
        this.model.selectSubsection(index);
        refreshView();
    }
}
