/*
 * Stores an onCreateView2 call. It holds the FrameLayout already returned to the caller and later
 * fills it with the delegate's view.
 */
package app.lifecycle;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

final class ViewCreateTask implements LifecycleTask {

    final DeferredLifecycle owner;
    final FrameLayout container;
    final LayoutInflater inflater;
    final ViewGroup group;
    final Bundle bundle;

    ViewCreateTask(DeferredLifecycle deferredLifecycle,
            FrameLayout frameLayout,
            LayoutInflater layoutInflater,
            ViewGroup viewGroup,
            Bundle bundle) {
        this.owner = deferredLifecycle;
        this.container = frameLayout;
        this.inflater = layoutInflater;
        this.group = viewGroup;
        this.bundle = bundle;
    }

    @Override
    public final int getLevel() {
        // Level 2: the trims from onDestroyView2 and onDestroy2 drop it; those from higher levels keep it.
        return 2;
    }

    @Override
    public final void run(LifecycleDelegate delegate) {
        // Clearing first removes any error view that showErrorView put in the container while the
        // delegate was missing, so the container ends up holding only the delegate's view.
        this.container.removeAllViews();
        View onCreateView = DeferredLifecycle.extractDelegate(
                this.owner).onCreateView(this.inflater, this.group, this.bundle);
        this.container.addView(onCreateView);
    }
}
