/*
 * Contract for a screen shown by the router: only openView must be implemented, while the open,
 * visibility, state-saving and map-forwarding hooks default to doing nothing, and leave defaults
 * to returning true.
 */
package com.belvania.fieldtrials.router;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.core.util.Consumer;

import com.google.android.gms.maps.MapView;

public interface RouterPresenter {
    View openView(Context ctx);

    default void open(Router router, String screenTag, Bundle previousData, Bundle newData, Runnable fetchDirection) {}
    default boolean leave(boolean shouldSaveData) { return true; }

    default void onHidden() {}
    default void onReopened() {}

    default void save(Bundle savedInstanceState) {
    }

    default void dispatchToMapViews(Consumer<MapView> block) {
    }
}
