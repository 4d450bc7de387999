package com.belvania.fieldtrials.router;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Consumer;

import com.belvania.fieldtrials.activities.SettingsActivity;
import com.belvania.fieldtrials.activities.SyncActivity;
import com.belvania.fieldtrials.activities.TrialDetailActivity;
import com.belvania.fieldtrials.mvvm.ui.qrreader.QRReaderActivity;
import com.belvania.fieldtrials.mvvm.ui.sync.SyncSelectiveActivity;
import com.belvania.fieldtrials.overview.OverviewSiteSelectionActivity;
import com.belvania.fieldtrials.triallist.TrialListData;
import com.belvania.fieldtrials.triallist.TrialListPresenter;
import com.google.android.gms.maps.MapView;

import org.koin.java.KoinJavaComponent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import metrics.Analytics;
import storage.check.LowStorageDialogLauncher;

/**
 * The screen stack of a {@link RouterActivity}: the root screen of its home location and the
 * screens opened over it, each a {@link RouterPresenter}. Only the top screen's view is shown, in
 * the container the activity attaches. It outlives the activity (the host keeps it), so it holds
 * the activity weakly. Activity results go to the last group of result listeners pushed. Starts
 * the other activities the screens ask for, for a result to the host.
 */
public class Router {

    public enum HomeLocation {TRIALS}

    private static class Entry {
        final RouterPresenter presenter;
        final String tag;
        final Bundle args;
        /** The view state of the screen below, taken when this one covered it. */
        final SparseArray<android.os.Parcelable> viewStateBelow;

        Entry(RouterPresenter presenter, String tag, Bundle args, SparseArray<android.os.Parcelable> viewStateBelow) {
            this.presenter = presenter;
            this.tag = tag;
            this.args = args;
            this.viewStateBelow = viewStateBelow;
        }
    }

    private final Stack<Entry> screens = new Stack<>();
    private final List<ResultListener> resultListeners = new ArrayList<>();
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    private WeakReference<ViewGroup> containerRef = new WeakReference<>(null);

    /** Called with an activity result the host received. */
    public interface ResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Builds the home location's root screen; a saved state reopens the screens saved over it
     * (save()), each getting its saved arguments through open().
     */
    public Router(HomeLocation home, TrialListData data, Bundle savedInstanceState, Bundle args) {
        RouterPresenter root = new TrialListPresenter(this, data);
        screens.push(new Entry(root, TrialListPresenter.NAME, args, null));
        if (savedInstanceState != null) {
            int depth = savedInstanceState.getInt("router-depth", 1);
            for (int i = 1; i < depth; i++) {
                String tag = savedInstanceState.getString("router-screen-" + i);
                if (tag != null) {
                    screens.peek().presenter.open(this, tag, savedInstanceState.getBundle("router-state-" + i),
                            savedInstanceState.getBundle("router-args-" + i), null);
                }
            }
        }
    }

    public void attach(Activity activity, ViewGroup container) {
        activityRef = new WeakReference<>(activity);
        containerRef = new WeakReference<>(container);
        showTop(null);
    }

    /** True while the host activity is attached and in front. */
    public boolean isActive() {
        Activity activity = activityRef.get();
        return activity instanceof RouterActivity && ((RouterActivity) activity).isActive
                && !activity.isFinishing();
    }

    /** Opens the screen over the current one. */
    public void open(RouterPresenter presenter, String tag, Bundle args) {
        Entry covered = screens.isEmpty() ? null : screens.peek();
        screens.push(new Entry(presenter, tag, args, captureViewState()));
        if (covered != null) {
            covered.presenter.onHidden();
        }
        showTop(null);
    }

    /** Back from the top screen, as the back key; the host finishes at the root. */
    public void back() {
        Activity activity = activityRef.get();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /**
     * Closes the top screen when it agrees (leave) and a screen stays below it; false when there
     * is nothing to go back to.
     */
    public boolean pop() {
        if (screens.size() <= 1) {
            return false;
        }
        Entry top = screens.peek();
        if (!top.presenter.leave(true)) {
            return true;
        }
        screens.pop();
        top.presenter.onHidden();
        showTop(top.viewStateBelow);
        screens.peek().presenter.onReopened();
        return true;
    }

    public void save(Bundle outState) {
        for (int i = 0; i < screens.size(); i++) {
            Entry entry = screens.get(i);
            Bundle state = new Bundle();
            entry.presenter.save(state);
            outState.putString("router-screen-" + i, entry.tag);
            outState.putBundle("router-args-" + i, entry.args);
            outState.putBundle("router-state-" + i, state);
        }
        outState.putInt("router-depth", screens.size());
    }

    public void dispatchToMapViews(Consumer<MapView> block) {
        for (Entry entry : screens) {
            entry.presenter.dispatchToMapViews(block);
        }
    }

    public void pushResultListeners(ResultListener listener) {
        resultListeners.add(listener);
    }

    public void popResultListeners() {
        resultListeners.remove(resultListeners.size() - 1);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!resultListeners.isEmpty()) {
            resultListeners.get(resultListeners.size() - 1).onActivityResult(requestCode, resultCode, data);
        }
    }

    /** The host comes back to the front after it was stopped. */
    public void onReopened() {
        if (!screens.isEmpty()) {
            screens.peek().presenter.onReopened();
        }
    }

    public void onPause() {
        if (!screens.isEmpty()) {
            screens.peek().presenter.onHidden();
        }
    }

    /** The host finishes: every screen leaves, top first. */
    public void tearDown() {
        while (!screens.isEmpty()) {
            Entry entry = screens.pop();
            entry.presenter.leave(false);
            entry.presenter.onHidden();
        }
        resultListeners.clear();
        activityRef.clear();
        containerRef.clear();
    }

    /**
     * The sync screen: the selective one (upload only) when selective sync is on, else the full
     * sync, after the low-storage check.
     */
    public void startSync(int requestCode) {
        Activity activity = activityRef.get();
        if (activity == null) return;
        boolean selective = KoinJavaComponent.<Analytics>get(Analytics.class).get();
        Intent intent;
        if (selective) {
            intent = new Intent(activity, SyncSelectiveActivity.class);
            intent.putExtra("UPLOAD_ONLY", true);
        } else {
            intent = new Intent(activity, SyncActivity.class);
            intent.putExtra("sync_back", false);
        }
        KoinJavaComponent.<LowStorageDialogLauncher>get(LowStorageDialogLauncher.class).show(activity,
                selective ? "before_v2_upload" : "before_v1_upload", () -> {
                    activity.startActivityForResult(intent, requestCode);
                    return null;
                });
    }

    public void startSettings(int requestCode) {
        start(new Intent(activityRef.get(), SettingsActivity.class), requestCode);
    }

    public void startQRReader(int requestCode) {
        start(new Intent(activityRef.get(), QRReaderActivity.class), requestCode);
    }

    public void startPlayStore() {
        Activity activity = activityRef.get();
        if (activity == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.belvania.evrivel.app"));
        intent.setPackage("com.android.vending");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No store app available; nothing opens.
        }
    }

    /** The trial's details; the screen reads the trial id as a number. */
    public void startTrialDetails(String trialId, int requestCode) {
        Intent intent = new Intent(activityRef.get(), TrialDetailActivity.class);
        intent.putExtra("trial_id", Integer.parseInt(trialId));
        start(intent, requestCode);
    }

    /** The overview of a visit; the overview reads the trial id as a number. */
    public void startOverviewRouter(String trialId, String siteId, String visitId, int requestCode) {
        Intent intent = new Intent(activityRef.get(), OverviewRouterActivity.class);
        intent.putExtra("trial_id", Integer.parseInt(trialId));
        if (siteId != null) {
            intent.putExtra("site_id", siteId);
        }
        intent.putExtra("visit_id", visitId);
        start(intent, requestCode);
    }

    /** The site and visit choice for a plot read from a QR code; trial and dataset ids as numbers. */
    public void startVisitSelection(String plotId, String trialId, String datasetId, String siteId) {
        Intent intent = new Intent(activityRef.get(), OverviewSiteSelectionActivity.class);
        intent.putExtra("plot_id", plotId);
        intent.putExtra("trial_id", Integer.parseInt(trialId));
        intent.putExtra("dataset_id", Integer.parseInt(datasetId));
        intent.putExtra("site_id", siteId);
        start(intent, -1);
    }

    private void start(Intent intent, int requestCode) {
        Activity activity = activityRef.get();
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    private void showTop(SparseArray<android.os.Parcelable> viewState) {
        Activity activity = activityRef.get();
        ViewGroup container = containerRef.get();
        if (activity == null || container == null || screens.isEmpty()) return;
        container.removeAllViews();
        View view = screens.peek().presenter.openView(activity);
        if (viewState != null) {
            view.restoreHierarchyState(viewState);
        }
        container.addView(view);
    }

    private SparseArray<android.os.Parcelable> captureViewState() {
        ViewGroup container = containerRef.get();
        if (container == null || container.getChildCount() == 0) return null;
        SparseArray<android.os.Parcelable> state = new SparseArray<>();
        container.getChildAt(0).saveHierarchyState(state);
        return state;
    }
}
