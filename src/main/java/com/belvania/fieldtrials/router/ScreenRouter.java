/*
 * Holds a stack of screen entries for one flow and draws only the top entry's view into the host
 * container, which attach supplies through weak references. Pushing a screen pauses the old top
 * and stores its view state in the new entry, so popping after a confirmed exit redraws and
 * resumes the screen beneath as it was. saveState writes each entry under indexed keys, and
 * RestoreStack rebuilds the stack, with each restored screen recreating the one above it. Activity
 * results go to the newest listener group through handler, which is made ready once the stack is
 * complete.
 */
package com.belvania.fieldtrials.router;

import app.inappmessaging.storage.ExperimentDao;

import metrics.Analytics;

import app.trial2.TrialSync;

import app.trial2.OldDataWarning;

import com.belvania.fieldtrials.utils.OnReady;

import app.messages.android.Logger;

import kotlin.Lazy;

import com.belvania.fieldtrials.session.SessionInterface;

import analytics.AnalyticsEventSink;

import app.location.ui.SiteLocationPresenter;

import com.belvania.fieldtrials.createsite.SitePermissionHandlerInterface;

import observation.ObservationPresenter;

import app.media.FileManager;

import app.media.MediaProvider;

import app.media.Settings;

import app.picture.BitmapLoader;

import app.ui2.ResourceProvider;

import storage.check.LowStorageDialogLauncher;

import screens.ActionListener;

import screens.ResultListener;

import androidx.core.util.Consumer;

import base.BaseActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.activities.SyncActivity;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.mvvm.ui.MainActivity;
import com.belvania.fieldtrials.mvvm.ui.qrreader.QRReaderActivity;
import com.belvania.fieldtrials.mvvm.ui.sync.SyncSelectiveActivity;
import com.belvania.fieldtrials.overview.OverviewSiteSelectionActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.koin.java.KoinJavaComponent;

/**
 * Keeps the stack of screens shown inside a router activity.
 */
public class ScreenRouter {

    public enum Flow {
        OVERVIEW,
        CREATE_SITE
    }

    // region Private
    private final Flow flow;
    private final Lazy gcService =
            KoinJavaComponent.inject(LowStorageDialogLauncher.class);
    /**
     * The bottom entry is the root screen; Stack iteration runs from root to top, which
     * saveState's indexes and RestoreStack's order rely on.
     */
    private final Stack screens = new Stack();
    /**
     * Each element is one ResultListener array from addResultListener; only the last element
     * receives activity results.
     */
    private final List pendingResults = new ArrayList();
    private final OnReady handler = new OnReady();
    /**
     * Null before attach and empty once collected; then showTopView draws nothing and the helpers
     * below return early or null.
     */
    private WeakReference contextRef;
    private WeakReference groupRef;
    private final Lazy settings = KoinJavaComponent.inject(Settings.class);
    private final Bundle args;
    private final Lazy sitePermissionHandler = KoinJavaComponent.inject(SitePermissionHandlerInterface.class);
    private final Lazy eventBus = KoinJavaComponent.inject(AnalyticsEventSink.class);
    private final Lazy bitmapLoader = KoinJavaComponent.inject(BitmapLoader.class);
    private final Lazy resourceProvider = KoinJavaComponent.inject(ResourceProvider.class);
    /**
     * Its get() chooses in startSync between the upload-only screen and the full sync screen.
     */
    private final Analytics uploadOnlyFlag = (Analytics) KoinJavaComponent.inject(Analytics.class).getValue();
    private final SessionInterface sessionService = (SessionInterface) KoinJavaComponent.inject(SessionInterface.class).getValue();
    // endregion

    public ScreenRouter(Flow flow, Bundle savedInstanceState, Bundle args) {
        this.flow = flow;
        this.args = args;
        // A fresh router pushes the root and is ready at once; a restored one becomes ready only
        // after RestoreStack has rebuilt every saved screen.
        if (savedInstanceState == null) {
            pushRootScreen(null);
            handler.ready();
        } else {
            new RestoreStack(savedInstanceState).restoreNext();
        }
    }

    private void showTopView(SparseArray savedState) {
        Context ctx = contextRef == null ? null : (Context) contextRef.get();
        ViewGroup vg = groupRef == null ? null : (ViewGroup) groupRef.get();
        if (ctx == null || vg == null) return;
        // The container holds a single child, the top screen's view, rebuilt by createView on
        // every call, with any saved hierarchy state applied before it is added.
        vg.removeAllViews();
        Entry top = (Entry) screens.peek();
        View view = top.screen.createView(ctx);
        if (savedState != null) {
            view.restoreHierarchyState(savedState);
        }
        vg.addView(view);
    }

    public static void openOverview(Activity activity, Integer trialId, String lawId) {
        // A request code of -1 means the caller gets no result, as with a plain startActivity.
        openOverviewForResult(activity, trialId, lawId, -1);
    }

    public static void openOverviewForResult(Activity activity, Integer trialId, String lawId,
            int requestCode) {
        openOverviewWithDimensions(activity, trialId, lawId, null, requestCode);
    }

    public static void openOverviewWithDimensions(Activity activity, Integer trialId, String lawId,
            ArrayList startAtDimensionIds, int requestCode) {
        Logger.log("Router", "opening overview: " + trialId);
        ExperimentDao experimentDao =
                (ExperimentDao) KoinJavaComponent.inject(ExperimentDao.class).getValue();
        Boolean isMultiSite;
        try {
            isMultiSite = experimentDao.isExperimentActive(trialId);
        } catch (Exception e) {
            // Any failure of the lookup counts as false, so the overview opens directly.
            isMultiSite = false;
        }

        // With the lookup true and no site id, the site selection activity gets only the trial id;
        // a given site id always goes straight to the overview.
        if (isMultiSite && lawId == null) {
            Intent intent = new Intent(activity, OverviewSiteSelectionActivity.class);
            intent.putExtra("trial_id", trialId);
            activity.startActivityForResult(intent, requestCode);
        } else {
            Intent overviewIntent = new Intent(activity, OverviewRouterActivity.class);
            overviewIntent.putExtra("trial_id", trialId);
            if (lawId != null) {
                overviewIntent.putExtra("site_id", lawId);
            }
            if (startAtDimensionIds != null) {
                overviewIntent.putStringArrayListExtra("start_at_dimension_ids",
                        startAtDimensionIds);
            }
            activity.startActivityForResult(overviewIntent, requestCode);
        }
    }

    void saveState(Bundle outState) {
        int index = 0;
        // Example: root plus one pushed screen writes router-screen-0 for the root,
        // router-screen-1 for the pushed screen, and router-depth 2.
        for (Iterator it = screens.iterator(); it.hasNext(); index++) {
            Entry entry = (Entry) it.next();
            Bundle screenState = new Bundle();
            entry.screen.saveState(screenState);
            outState.putString("router-screen-" + index, entry.name);
            outState.putBundle("router-args-" + index, entry.args);
            outState.putBundle("router-state-" + index, screenState);
        }
        outState.putInt("router-depth", index);
    }

    void attach(Context context, ViewGroup group) {
        // Called on each activity create, so the references point to the newest activity and
        // container while the stack itself is kept.
        contextRef = new WeakReference(context);
        groupRef = new WeakReference(group);
        showTopView(null);
    }

    void requestExit(Consumer result) {
        if (screens.isEmpty()) {
            result.accept(false);
            return;
        }
        Entry entry = (Entry) screens.peek();
        // close(true, ...) asks the top screen to confirm; its answer continues in
        // onExitConfirmed.
        entry.screen.close(true,
                obj -> onExitConfirmed(result, entry, (Boolean) obj));
    }

    void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatch goes through handler, whose ready() is called only once the stack is fully
        // built, by the constructor or at the end of RestoreStack.
        handler.run(() -> dispatchActivityResult(requestCode, resultCode, data));
    }

    void broadcastToScreens(Consumer action) {
        // Visits root first up to the top, so hidden screens' map views get the event too, not
        // only the visible one.
        for (Iterator it = screens.iterator(); it.hasNext(); ) {
            Entry entry = (Entry) it.next();
            entry.screen.forEachMapView(action);
        }
    }

    void closeAll() {
        // Closes from the top down with close(false) and an empty callback, then drops every
        // listener group.
        while (!screens.empty()) {
            ((Entry) screens.pop()).screen.close(false,
                    obj -> {
                    });
        }
        pendingResults.clear();
    }

    void pauseTop() {
        if (!screens.isEmpty()) {
            ((Entry) screens.peek()).screen.pause();
        }
    }

    void resumeTop() {
        if (!screens.isEmpty()) {
            ((Entry) screens.peek()).screen.resume();
        }
    }

    private void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        // With no listener group registered, the result is dropped.
        if (!pendingResults.isEmpty()) {
            ResultListener[] listeners = (ResultListener[]) pendingResults.get(
                    pendingResults.size() - 1);
            for (ResultListener listener : listeners) {
                listener.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private static Stack getScreens(ScreenRouter router) {
        return router.screens;
    }

    private SparseArray captureViewState() {
        ViewGroup group = groupRef == null ? null : (ViewGroup) groupRef.get();
        SparseArray out = null;
        // Captures the view of the screen about to be covered; it is null when nothing is shown,
        // as for the root built before attach.
        if (group != null && group.getChildCount() != 0) {
            out = new SparseArray();
            group.getChildAt(0).saveHierarchyState(out);
        }
        return out;
    }

    static OnReady getHandler(ScreenRouter router) {
        return router.handler;
    }

    private Context getContext() {
        return contextRef == null ? null : (Context) contextRef.get();
    }

    private void onExitConfirmed(Consumer result, Entry entry, Boolean value) {
        // A screen that answers false stays on the stack and the caller gets false.
        if (!value) {
            result.accept(false);
            return;
        }
        entry.screen.pause();
        screens.pop();

        if (screens.isEmpty()) {
            result.accept(false);
        } else {
            // The popped entry holds the state of the screen now on top: pushing B over A stores
            // A's state in B's entry, and popping B redraws A with it.
            showTopView(entry.viewState);
            ((Entry) screens.peek()).screen.resume();
            result.accept(true);
        }
    }

    private void pushRootScreen(Bundle screenState) {
        // The flow alone picks the root presenter, both when building fresh (screenState null) and
        // when restoring index 0; the stored name is only written by saveState.
        if (flow.equals(Flow.CREATE_SITE)) {
            screens.push(new Entry(
                    new SiteLocationPresenter(this, (SitePermissionHandlerInterface) sitePermissionHandler.getValue(),
                            (AnalyticsEventSink) eventBus.getValue(),
                            (ResourceProvider) resourceProvider.getValue(), screenState, args),
                    "CREATE_SITE", args, captureViewState()));
        } else {
            screens.push(new Entry(
                    new ObservationPresenter(sessionService,
                            (Settings) settings.getValue(),
                            (AnalyticsEventSink) eventBus.getValue(),
                            (BitmapLoader) bitmapLoader.getValue(),
                            this,
                            OldDataWarning.INSTANCE.getManager(),
                            TrialSync.INSTANCE.getManager(), screenState, args), "overview", args,
                    captureViewState()));
        }
    }

    public void pushScreen(ActionListener screen, String name, Bundle args) {
        // The old top is paused and its view state captured before the new entry is pushed, and
        // the new view is drawn without saved state.
        if (!screens.isEmpty()) {
            ((Entry) screens.peek()).screen.pause();
        }
        screens.push(new Entry(screen, name, args, captureViewState()));
        showTopView(null);
    }

    public MediaProvider getSiteContext() {
        Context ctx = contextRef == null ? null : (Context) contextRef.get();
        // Only a BaseActivity host yields a value; any other or missing context returns null, as
        // in getCurrentLocation.
        if (ctx instanceof BaseActivity) {
            return MediaProvider.getForActivity((BaseActivity) ctx);
        }
        return null;
    }

    public GeoJSONPoint getCurrentLocation() {
        Context ctx = contextRef == null ? null : (Context) contextRef.get();
        if (ctx instanceof BaseActivity) {
            return ((BaseActivity) ctx).getLocationTracker().getLastLocation();
        }
        return null;
    }

    public void openFile(File file) {
        Context ctx = getContext();
        if (ctx == null) return;
        // The file goes through FileProvider to a VIEW intent typed by the MIME type of its name;
        // a toast is shown when no app can handle it.
        Uri uri = FileProvider.getUriForFile(ctx,
                "com.belvania.evrivel.app.fileprovider", file);
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(uri, FileManager.getMimeType(file.getName()));
        intent.setFlags(268435456);
        intent.addFlags(1);
        intent.addFlags(2);
        if (canResolve(ctx, intent)) {
            ctx.startActivity(intent);
        } else {
            Toast.makeText(ctx, ctx.getString(R.string.fmt_no_viewer_installed),
                    0).show();
        }
    }

    public void goBack() {
        Context ctx = contextRef == null ? null : (Context) contextRef.get();
        // Goes through the activity's back handling, so the top screen's exit confirmation
        // applies.
        if (ctx instanceof BaseRouterActivity) {
            ((BaseRouterActivity) ctx).onBackPressed();
        }
    }

    public void startSync() {
        Context ctx = getContext();
        if (ctx == null) return;
        boolean uploadOnly = uploadOnlyFlag.get();
        Intent intent;
        if (uploadOnly) {
            intent = new Intent(ctx, SyncSelectiveActivity.class);
            intent.putExtra("UPLOAD_ONLY", true);
        } else {
            intent = new Intent(ctx, SyncActivity.class);
            intent.putExtra("sync_back", false);
        }
        Activity activity = null;
        try {
            // A context that is not an Activity throws ClassCastException here, which is caught,
            // leaving activity null for the dialog launcher.
            activity = (Activity) ctx;
        } catch (Exception ignored) {
        }
        Intent i = intent;
        ((LowStorageDialogLauncher) gcService.getValue()).show(activity,
                uploadOnly ? "before_v2_upload" : "before_v1_upload", () -> {
                    ctx.startActivity(i);
                    return null;
                });
    }

    public void openMainAndSync() {
        Activity activity = (Activity) getContext();
        if (activity == null) return;
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("startSync", true);
        activity.startActivity(intent);
    }

    public void openQrReader(int requestCode) {
        Activity activity = (Activity) getContext();
        if (activity == null) return;
        activity.startActivityForResult(new Intent(activity, QRReaderActivity.class),
                requestCode);
    }

    private boolean canResolve(Context ctx, Intent intent) {
        return intent.resolveActivity(ctx.getPackageManager()) != null;
    }

    public void popResultListeners() {
        // Must follow a matching addResultListener; on an empty list, remove(-1) throws
        // IndexOutOfBoundsException.
        pendingResults.remove(pendingResults.size() - 1);
    }

    public void addResultListener(ResultListener... listeners) {
        // The varargs array is stored as one group, so listeners added together are dispatched and
        // removed together.
        pendingResults.add(listeners);
    }

    /**
     * One stack element: the screen, the name and args written by saveState, and viewState, the
     * state of the screen beneath it when it was pushed.
     */
    private static class Entry {
        final ActionListener screen;
        final String name;
        final Bundle args;
        final SparseArray viewState;

        Entry(ActionListener screen, String name, Bundle args, SparseArray viewState) {
            this.screen = screen;
            this.name = name;
            this.args = args;
            this.viewState = viewState;
        }
    }

    /**
     * Restores saved screens one by one; every screen above the root is
     * recreated by the screen currently on top of the stack.
     */
    private class RestoreStack {
        private final Bundle savedState;
        private final int depth;
        private int index = -1;

        RestoreStack(Bundle savedInstanceState) {
            this.savedState = savedInstanceState;
            // A missing depth reads as 0, so restoreNext marks handler ready at once with an empty
            // stack.
            this.depth = savedInstanceState.getInt("router-depth");
        }

        /**
         * Index 0 pushes the root directly; each higher index asks the current top to
         * restoreScreen it, with restoreNext as the callback. Example with depth 3: root pushed,
         * root restores screen 1, screen 1 restores screen 2, then index 3 marks handler ready.
         */
        void restoreNext() {
            index++;
            if (index >= depth) {
                ScreenRouter.getHandler(ScreenRouter.this).ready();
                return;
            }
            String screenName = savedState.getString("router-screen-" + index);
            Bundle screenArgs = savedState.getBundle("router-args-" + index);
            Bundle screenState = savedState.getBundle("router-state-" + index);

            if (screenName == null) {
                restoreNext();
            }
            if (index == 0) {
                ScreenRouter.restoreRootScreen(ScreenRouter.this, screenState);
                restoreNext();
            } else {
                Entry top = (Entry) ScreenRouter.getScreens(ScreenRouter.this).peek();
                top.screen.restoreScreen(ScreenRouter.this, screenName, screenArgs,
                        screenState,
                        this::restoreNext);
            }
        }
    }

    private static void restoreRootScreen(ScreenRouter router, Bundle screenState) {
        router.pushRootScreen(screenState);
    }
}
