/*
 * Shows a ScreenRouter's screen stack inside one activity and passes the activity's lifecycle on
 * to it. Each lifecycle callback is sent to every MapView the stacked screens expose, and pause
 * and resume also go to the top screen. Subclasses own the router through createRouter, getRouter
 * and clearRouter. onCreate needs createRouter to leave getRouter non-null, because attach is
 * called there without a check.
 */
package com.belvania.fieldtrials.router;

import decor.DecorHost;

import base.BaseActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapView;
import com.belvania.fieldtrials.R;

/**
 * Base activity that shows the screens of a {@link ScreenRouter} and forwards
 * lifecycle events to them.
 */
public abstract class BaseRouterActivity extends BaseActivity {
    /**
     * False from onPause until the next onResume, and set before super.onResume so it already
     * reads true during that call.
     */
    boolean resumed = true;
    /**
     * Set by onRestart and consumed in onResume, so the top screen is resumed only after the
     * activity returns from being stopped, not on its first start.
     */
    boolean restarted = false;

    protected abstract void clearRouter();

    protected abstract void createRouter(Bundle bundle);

    protected abstract ScreenRouter getRouter();

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (getRouter() != null) {
            getRouter().broadcastToScreens(map -> ((MapView) map).onLowMemory());
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        restarted = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (getRouter() != null) {
            getRouter().broadcastToScreens(map -> ((MapView) map).onPause());
            getRouter().pauseTop();
        }
        resumed = false;
    }

    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();
        if (getRouter() != null) {
            getRouter().broadcastToScreens(map -> ((MapView) map).onResume());
            if (restarted) {
                restarted = false;
                getRouter().resumeTop();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getRouter() != null) {
            getRouter().broadcastToScreens(map -> ((MapView) map).onStart());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (getRouter() != null) {
            getRouter().broadcastToScreens(map -> ((MapView) map).onStop());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.router_activity);
        createRouter(savedInstanceState);
        ViewGroup group = (ViewGroup) findViewById(R.id.screenwrapper);

        // attach draws the current top screen into the wrapper, and the saved bundle then goes to
        // each screen's map views.
        getRouter().attach(this, group);
        getRouter().broadcastToScreens(
                map -> ((MapView) map).onCreate(savedInstanceState));
        // Each screen view added to the wrapper from here on, as pushes and back navigation
        // replace the child, is passed to DecorHost.prepareView.
        group.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                DecorHost.prepareView(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ScreenRouter router = getRouter();
        if (router != null) {
            router.broadcastToScreens(map -> ((MapView) map).onDestroy());
            // Only a finishing activity closes every screen and drops the router; a recreated
            // instance, as on a configuration change, can reuse the router.
            if (isFinishing()) {
                router.closeAll();
                clearRouter();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getRouter() != null) {
            getRouter().saveState(outState);
            getRouter().broadcastToScreens(map -> ((MapView) map).onSaveInstanceState(outState));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getRouter() != null) {
            getRouter().forwardActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void configure(ActivityConfig config) {
        config.hostsRouter = true;
    }

    private void finishIfDeclined(Boolean accepted) {
        if (!accepted) finish();
    }

    @Override
    public void onBackPressed() {
        if (getRouter() == null) {
            finish();
        } else {
            // The callback gets true only when the top screen closed and another one is now shown;
            // false (empty stack, top screen answered false, or stack left empty) finishes the
            // activity.
            getRouter().requestExit(result -> finishIfDeclined((Boolean) result));
        }
    }
}
