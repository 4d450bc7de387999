/*
 * Stores an onCreate call so that DeferredLifecycle can replay it on the delegate later, with the
 * bundle given at the time.
 */
package app.lifecycle;

import android.os.Bundle;

final class CreateTask implements LifecycleTask {

    final DeferredLifecycle owner;
    final Bundle bundle;

    CreateTask(DeferredLifecycle deferredLifecycle, Bundle bundle) {
        this.owner = deferredLifecycle;
        this.bundle = bundle;
    }

    @Override
    public final int getLevel() {
        // Level 1: among the trims, only onDestroy2's drops a queued create.
        return 1;
    }

    @Override
    public final void run(LifecycleDelegate delegate) {
        // Reads the owner's current delegate. queueTask runs a task directly only after checking
        // that this delegate is non-null.
        DeferredLifecycle.extractDelegate(this.owner).onCreate(this.bundle);
    }
}
