/*
 * Mirrors one RecyclerView's scrolling onto another view along a single axis. A shared syncing
 * flag stops the mirrored scroll from echoing back through a listener attached by the same
 * instance.
 */
package com.belvania.fieldtrials.overview.views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class ScrollSync {
    private boolean syncing = false;

    /**
     * Scrolls a view while the flag is set, so listeners from this instance ignore the scroll it
     * causes.
     */
    void scrollByUnsynced(View view, int dx, int dy) {
        syncing = true;
        view.scrollBy(dx, dy);
        syncing = false;
    }

    void attachScrollSync(RecyclerView view, View otherView, boolean horizontal) {
        view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Movement on the other axis is ignored, and so is any scroll made while a sync is
                // already in progress.
                if (!syncing && ((horizontal && dx != 0) || (!horizontal && dy != 0))) {
                    syncing = true;
                    otherView.scrollBy(horizontal ? dx : 0, horizontal ? 0 : dy);
                    syncing = false;
                }
            }
        });
    }
}
