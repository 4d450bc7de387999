/*
 * Keeps one ScreenRouter for the create-site flow in a static field, so a later instance of this
 * activity reuses it until clearRouter drops it. createRouter builds it only when none exists,
 * from the saved state and the intent extras, and configure marks the activity as hosting a
 * router.
 */
package com.belvania.fieldtrials.createsite;

import android.os.Bundle;

import com.belvania.fieldtrials.router.BaseRouterActivity;
import com.belvania.fieldtrials.router.ScreenRouter;

public class CreateSiteRouterActivity  extends BaseRouterActivity {

    private static ScreenRouter routeRequest = null;

    @Override
    protected void configure(ActivityConfig config) {
        super.configure(config);
        config.hostsRouter = true;
    }

    @Override
    protected void clearRouter() {
        routeRequest = null;
    }

    @Override
    protected ScreenRouter getRouter() {
        return routeRequest;
    }

    @Override
    protected void createRouter(Bundle savedInstanceState) {
        if (routeRequest == null) {
            // When the activity has no intent, null extras are passed. The null check means a
            // saved state bundle is ignored whenever a router already exists.
            routeRequest = new ScreenRouter(ScreenRouter.Flow.CREATE_SITE, savedInstanceState, getIntent() == null ? null : getIntent().getExtras());
        }
    }

}
