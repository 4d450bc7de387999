/*
 * Stores an onInflate2 call and later passes its activity and both bundles to the delegate's
 * onInflate.
 */
package app.lifecycle;

import android.app.Activity;
import android.os.Bundle;

final class InflateTask implements LifecycleTask {

    final DeferredLifecycle owner;
    final Activity activity;
    final Bundle savedState;
    final Bundle inflateState;

    InflateTask(DeferredLifecycle deferredLifecycle,
            Activity activity,
            Bundle savedState,
            Bundle inflateState) {
        this.owner = deferredLifecycle;
        this.activity = activity;
        this.savedState = savedState;
        this.inflateState = inflateState;
    }

    @Override
    public final int getLevel() {
        // Level 0 is below every threshold DeferredLifecycle trims with (the lowest is 1), so a
        // queued inflate is never removed.
        return 0;
    }

    @Override
    public final void run(LifecycleDelegate delegate) {
        DeferredLifecycle.extractDelegate(this.owner).onInflate(this.activity, this.savedState, this.inflateState);
    }
}
