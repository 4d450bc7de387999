/*
 * Mediates between the create-site screen and CreateSiteData. Every user event from the view is
 * written to the shared data object and followed by present, which pushes the whole state back
 * into the view if one is attached. The presenter is created before its view, so loading starts at
 * construction, and openView later attaches the view and presents whatever has loaded so far.
 */
package com.belvania.fieldtrials.createsite;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.elberix.evrivel.quicktrialscore.country.CountryViewModel;
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface;
import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface;
import com.belvania.fieldtrials.router.Router;
import com.belvania.fieldtrials.router.RouterPresenter;

import java.lang.ref.WeakReference;

/**
 * Presenter for {@link CreateSiteView}.
 */
public class CreateSitePresenter implements RouterPresenter {

    /**
     * The constant NAME.
     */
    public static final String NAME = "CREATE_SITE";
    /**
     * The constant EXTRA_TRIAL_ID.
     */
    public static final String EXTRA_TRIAL_ID = "trial_id";

    /**
     * Held weakly so the presenter does not keep a discarded view alive; present does nothing
     * while the reference is empty.
     */
    private WeakReference<CreateSiteView> view = new WeakReference<>(null);
    private CreateSiteData data;
    private Router router;

    /**
     * Instantiates a new Create site presenter.
     */
    public CreateSitePresenter(
            Router router, SitePermissionHandlerInterface sitePermissionHandler,
            EvriVelAnalyticsInterface analytics, ResourceProviderInterface resourceProvider,
            CountryViewModel countryViewModel,
            Bundle instanceState, Bundle extras) {
        this.router = router;
        data = new CreateSiteData(
                sitePermissionHandler,
                analytics,
                resourceProvider,
                countryViewModel,
                extras.getString(EXTRA_TRIAL_ID)
        );
        // Presents when loading finishes; if openView has not run yet, this does nothing and
        // openView presents instead.
        data.load(this::present);
    }

    @Override
    public View openView(Context context) {
        CreateSiteView view = new CreateSiteView(context, null);
        this.view = new WeakReference<>(view);
        view.attach(this);
        present();
        return view;
    }

    private void present() {
        CreateSiteView view = this.view.get();
        if (view != null) {
            view.update(data);
        }
    }

    @Override
    public boolean leave(boolean finished) {
        // Leaving is refused while a save is writing.
        return !data.saving;
    }

    @Override
    public void onReopened() {
        // Redraws after returning from another screen, such as the location picker, which edits
        // the same data object.
        present();
    }

    void onNameChanged(String text) {
        data.setName(text);
        present();
    }

    void onLocationFocus() {
        // The picker receives this data object, so the location it sets is visible on return.
        router.open(new SelectSiteLocationPresenter(router, data), "SELECT_SITE_LOCATION", null);
    }

    void onPartnerChanged(int position) {
        // Positions index the option lists that the view was last updated with.
        data.partnerId = data.partnerOptions.get(position).id;
        present();
    }

    void onCustomerChanged(int position) {
        data.setCustomerId(data.customerOptions.get(position).id);
        present();
    }

    void onCountryChanged(int position) {
        data.setCountryId(data.countryOptions.get(position).id);
        present();
    }

    void onSourceSiteChanged(int position) {
        data.setSourceSiteId(
                data.sourceSiteOptions.get(position).getId(),
                data.sourceSiteOptions.get(position).getCountryId()
        );
        present();
    }

    void onCancel() {
        router.back();
    }

    void onSave() {
        // False means validation failed or saving has just started, so the view is redrawn; true
        // means the writes have finished.
        data.save(finished -> {
            if (finished) {
                router.back();
            } else {
                present();
            }
        });
    }
}
