/*
 * Hosts the overview flow and keeps one ScreenRouter in a static field, so a recreated activity
 * picks up the existing stack; each create also records an overview screen event.
 */
package com.belvania.fieldtrials.router;

import android.content.Intent;
import android.os.Bundle;

import analytics.AnalyticEvent;
import analytics.AnalyticsEventSink;
import analytics.ScreenName;

import com.belvania.fieldtrials.R;

import org.koin.java.KoinJavaComponent;

/**
 * Hosts the overview screen stack. The router is held statically so the
 * screen stack survives activity recreation.
 */
public class OverviewRouterActivity extends BaseRouterActivity {

    /**
     * Shared by every instance and reset to null only by clearRouter, when a finishing activity is
     * destroyed.
     */
    private static ScreenRouter sharedRouter;

    private final AnalyticsEventSink eventBus =
            (AnalyticsEventSink) KoinJavaComponent.inject(AnalyticsEventSink.class).getValue();

    @Override
    protected void configure(ActivityConfig config) {
        super.configure(config);
        config.menuItemId = R.id.menu_main_map;
        config.contentViewId = R.id.screenwrapper;
    }

    @Override
    protected void clearRouter() {
        sharedRouter = null;
    }

    @Override
    protected void createRouter(Bundle savedInstanceState) {
        // The saved bundle and intent extras are read only when no router exists in memory;
        // otherwise the existing stack is reused and savedInstanceState is ignored.
        if (sharedRouter == null) {
            Intent intent = getIntent();
            sharedRouter = new ScreenRouter(
                    ScreenRouter.Flow.OVERVIEW,
                    savedInstanceState,
                    intent == null ? null : intent.getExtras());
        }
    }

    @Override
    protected ScreenRouter getRouter() {
        return sharedRouter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus.trackEvent(new AnalyticEvent.ScreenEvent(ScreenName.OVERVIEW));
    }
}
