/*
 * Analytics payload for opening a dataset through dimension selection: a map holding only the
 * group's id under dataset_id.
 */
package app.selection;

import app.chart.ObservationGroup;

import java.util.HashMap;

class DatasetDimensionEvent extends HashMap<String, Object> {
    final TrialDatasetListFragment fragment;
    final ObservationGroup group;

    DatasetDimensionEvent(TrialDatasetListFragment fragment, ObservationGroup group) {
        this.fragment = fragment;
        this.group = group;
        put("dataset_id", group.getId());
    }
}
