/*
 * Mirrors scrolling from a RecyclerView onto another view along one axis. Every link made through
 * the same instance shares one reentrancy flag, so a scroll that has already been forwarded is not
 * forwarded again.
 */
package com.belvania.fieldtrials.overview.views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class LinkedScroller {
    private boolean reentrant = false;

    void link(RecyclerView src, View dest, boolean horizontal) {
        src.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!reentrant) {
                    // Ignores events with no movement on the linked axis: dx for horizontal links,
                    // dy otherwise.
                    if ((!(horizontal && dx != 0)) && (horizontal || dy == 0)) {
                        return;
                    }
                    reentrant = true;
                    dest.scrollBy(horizontal ? dx : 0, horizontal ? 0 : dy);
                    reentrant = false;
                }
            }
        });
    }

    /**
     * Scrolls the view while the flag is set, so its listener does not pass the move on.
     */
    void scrollByNoSync(View view, int dx, int dy) {
        reentrant = true;
        view.scrollBy(dx, dy);
        reentrant = false;
    }
}
