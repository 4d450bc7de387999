/*
 * Sits between a host's lifecycle calls and a LifecycleDelegate that may not exist yet. Setup
 * calls (inflate, create, create view, start, resume) go through queueTask. With a delegate they
 * run at once; without one they are queued as LifecycleTask objects, their bundles are merged into
 * savedState, and onDelegateReady is called with the shared callback. Teardown calls forward to
 * the delegate or, without one, trim the queue's tail by task level so undone setup is not
 * replayed. Static package-level accessors let the task classes and the callback reach the private
 * fields.
 */
package app.lifecycle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.internal.E_2;

import playservices.PlayServicesAvailability;

import java.util.LinkedList;

public abstract class DeferredLifecycle {

    /**
     * The same callback instance is handed to onDelegateReady for every queued task.
     */
    private final OnDelegateReadyListener callback = new HttpClientCall(this);

    /**
     * Builds the fallback view shown while no delegate exists: a vertical LinearLayout
     * (orientation 1) of wrap_content (-2) size holding the message text. A button with id button1
     * is added only when the availability check yields a resolution intent.
     */
    public static void createErrorView(FrameLayout frameLayout) {
        PlayServicesAvailability availability = PlayServicesAvailability.getInstance();
        Context context = frameLayout.getContext();
        int statusCode = availability.checkAvailability(context);
        String message = E_2.c(context, statusCode);
        String buttonText = E_2.b(context, statusCode);
        LinearLayout linearLayout = new LinearLayout(frameLayout.getContext());
        linearLayout.setOrientation(1);
        linearLayout.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
        frameLayout.addView(linearLayout);
        TextView textView = new TextView(frameLayout.getContext());
        textView.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
        textView.setText(message);
        linearLayout.addView(textView);
        Intent resolutionIntent = availability.getErrorResolutionIntent(context, statusCode, null);
        if (resolutionIntent != null) {
            Button button = new Button(context);
            button.setId(android.R.id.button1);
            button.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
            button.setText(buttonText);
            linearLayout.addView(button);
            button.setOnClickListener(new ResolutionClickListener(context, resolutionIntent));
        }
    }

    protected abstract void onDelegateReady(OnDelegateReadyListener onDelegateReadyListener);

    /**
     * This method is protected and not final, so a subclass can show a different placeholder; by
     * default it builds the view with createErrorView.
     */
    protected void showErrorView(FrameLayout frameLayout) {
        createErrorView(frameLayout);
    }

    /**
     * Null until it is set through setDelegate. Each lifecycle method below branches on it.
     */
    private LifecycleDelegate delegate;
    /**
     * Merges all the bundles passed to queued calls, so onSaveInstanceState2 can still write them
     * out while no delegate exists.
     */
    private Bundle savedState;
    /**
     * Created on the first queued task. Tasks stay in call order and are removed only from the
     * end.
     */
    private LinkedList pendingTasks;

    public void onCreate2(Bundle savedInstanceState) {
        queueTask(savedInstanceState, new CreateTask(this, savedInstanceState));
    }

    public View onCreateView2(LayoutInflater layoutInflater,
            ViewGroup viewGroup, Bundle savedInstanceState) {
        FrameLayout frameLayout = new FrameLayout(layoutInflater.getContext());
        queueTask(savedInstanceState, new ViewCreateTask(this, frameLayout,
                layoutInflater, viewGroup, savedInstanceState));
        // This check runs after queueTask has already called onDelegateReady, so the error view is
        // added only if the delegate is still absent. ViewCreateTask clears the view later.
        if (delegate == null) {
            showErrorView(frameLayout);
        }
        return frameLayout;
    }

    public void onPause2() {
        if (this.delegate != null) {
            this.delegate.onPause();
        } else {
            // Without a delegate, a trailing queued resume (level 5) is dropped, so it is not
            // replayed after the pause.
            removeTasksFrom(5);
        }
    }

    public void onStop2() {
        if (this.delegate != null) {
            this.delegate.onStop();
        } else {
            // Stopping without a delegate drops queued tasks of level 4 or above from the tail, a
            // wider trim than onPause2's.
            removeTasksFrom(4);
        }
    }

    public void onInflate2(Activity activity, Bundle bundle, Bundle bundle2) {
        queueTask(bundle2, new InflateTask(this, activity, bundle, bundle2));
    }

    /**
     * Without a delegate nothing is queued or dropped, so the low-memory signal is not delivered
     * later.
     */
    public void onLowMemory2() {
        if (this.delegate != null) {
            this.delegate.onLowMemory();
        }
    }

    public void onDestroy2() {
        if (this.delegate != null) {
            this.delegate.onDestroy();
        } else {
            // Tasks of level 1 and above are removed from the tail. Queued CreateTask and
            // ViewCreateTask entries are dropped unless a level-0 task follows them.
            removeTasksFrom(1);
        }
    }

    public void onStart() {
        // Queues a FieldSettings task with no bundle, so savedState stays unchanged.
        queueTask(null, new FieldSettings(this));
    }

    public void onSaveInstanceState2(Bundle outState) {
        if (this.delegate != null) {
            this.delegate.onSaveInstanceState(outState);
        } else if (this.savedState != null) {
            outState.putAll(this.savedState);
        }
    }

    public void onResume2() {
        queueTask(null, new ResumeTask(this));
    }

    /**
     * Returns the current delegate, or null while none is set. It tears nothing down.
     */
    public LifecycleDelegate onDestroyView() {
        return delegate;
    }

    public void onDestroyView2() {
        if (this.delegate != null) {
            this.delegate.onDestroyView();
        } else {
            // Drops queued tasks of level 2 and above from the tail. This removes a pending
            // ViewCreateTask but keeps a CreateTask (level 1) queued before it.
            removeTasksFrom(2);
        }
    }

    /**
     * These static accessors let the task classes and the callback in this package read and set
     * the private fields.
     */
    static LinkedList getPendingTasks(DeferredLifecycle deferredLifecycle) {
        return deferredLifecycle.pendingTasks;
    }

    static LifecycleDelegate extractDelegate(
            DeferredLifecycle deferredLifecycle) {
        return deferredLifecycle.delegate;
    }

    static void setDelegate(DeferredLifecycle deferredLifecycle,
            LifecycleDelegate lifecycleDelegate) {
        deferredLifecycle.delegate = lifecycleDelegate;
    }

    /**
     * Discards the merged saved state. Afterwards, onSaveInstanceState2 without a delegate writes
     * nothing.
     */
    static void clearSavedState(DeferredLifecycle deferredLifecycle,
            Bundle bundle) {
        deferredLifecycle.savedState = null;
    }

    // Drops queued tasks from the end whose level is at or above the given one.
    private final void removeTasksFrom(int i) {
        // The loop stops at the first tail task below the level, even if higher-level tasks sit
        // earlier in the queue. Example: for [Inflate 0, Create 1, ViewCreate 2],
        // removeTasksFrom(2) removes ViewCreate and stops at Create. For [ViewCreate 2, Inflate
        // 0], the same call removes nothing.
        while (!this.pendingTasks.isEmpty()
                && ((app.lifecycle.LifecycleTask) this.pendingTasks.getLast()).getLevel() >= i) {
            this.pendingTasks.removeLast();
        }
    }

    // Runs the task at once if the delegate exists, otherwise queues it until the delegate is ready.
    private final void queueTask(Bundle bundle,
            app.lifecycle.LifecycleTask lifecycleTask) {
        if (this.delegate != null) {
            lifecycleTask.run(this.delegate);
            return;
        }
        if (this.pendingTasks == null) {
            this.pendingTasks = new LinkedList();
        }
        this.pendingTasks.add(lifecycleTask);
        // The first bundle is cloned, so later putAll merges do not touch the caller's instance.
        // Later bundles overwrite matching keys. A null bundle, as passed by onStart and
        // onResume2, leaves savedState as is.
        if (bundle != null) {
            if (this.savedState == null) {
                this.savedState = (Bundle) bundle.clone();
            } else {
                this.savedState.putAll(bundle);
            }
        }
        // onDelegateReady is called again for every queued task, not just the first, so the
        // subclass must tolerate repeated calls.
        onDelegateReady(this.callback);
    }
}
