/*
 * Hosts a router in one container view and passes the activity's lifecycle, back presses, activity
 * results and saved state on to it. Subclasses own the router through the three abstract methods:
 * initRouter must make router() non-null before onCreate attaches it, and clearRouter releases it
 * once the activity is finishing. Each lifecycle callback also reaches the router's map views,
 * because MapView needs its host's lifecycle events forwarded. Every callback except onCreate
 * first checks router() for null.
 */
package com.belvania.fieldtrials.router;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapView;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.activities.base.BaseActivity;

public abstract class RouterActivity extends BaseActivity {
    /**
     * Set true at the start of onResume and false only after onPause has finished forwarding to
     * the router.
     */
    boolean isActive = true;
    /**
     * Set by onRestart so that the next onResume can tell a return from the stopped state apart
     * from a first launch.
     */
    boolean isRestarting = false;

    @Override
    protected void configure(ActivityConfig config) {
        config.hostsRouter = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_router);

        initRouter(savedInstanceState);
        router().attach(this, (ViewGroup) findViewById(R.id.router_container));

        router().dispatchToMapViews(m -> m.onCreate(savedInstanceState));
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (router() != null) {
            router().save(savedInstanceState);
            router().dispatchToMapViews(m -> m.onSaveInstanceState(savedInstanceState));
        }
    }

    @Override
    public void onBackPressed() {
        // A false result from pop means nothing was left to go back to, so the activity closes; it
        // also closes when there is no router.
        if (router() == null || !router().pop()) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (router() != null) {
            router().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        isRestarting = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (router() != null) {
            router().dispatchToMapViews(MapView::onStart);
        }
    }

    @Override
    protected void onResume() {
        isActive = true;

        super.onResume();
        if (router() == null) {
            return;
        }

        router().dispatchToMapViews(MapView::onResume);

        // Cleared here so onReopened runs once per restart and never on the first resume.
        if (isRestarting) {
            isRestarting = false;
            router().onReopened();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (router() != null) {
            router().dispatchToMapViews(MapView::onPause);
            router().onPause();
        }
        isActive = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (router() != null) {
            router().dispatchToMapViews(MapView::onStop);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Router router = router();
        if (router != null) {
            router.dispatchToMapViews(MapView::onDestroy);
            // The router is torn down and released only when the activity is finishing; any other
            // destroy, such as a configuration change, keeps the router the subclass holds.
            if (isFinishing()) {
                router.tearDown();
                clearRouter();
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (router() != null) {
            router().dispatchToMapViews(MapView::onLowMemory);
        }
    }

    protected abstract Router router();
    protected abstract void initRouter(Bundle savedInstanceState);
    protected abstract void clearRouter();
}
