/*
 * Analytics payload for opening a dataset with forced site selection; the map holds just the
 * group's id under dataset_id.
 */
package app.selection;

import app.chart.ObservationGroup;

import java.util.HashMap;

class DatasetForceSiteEvent extends HashMap<String, Object> {
    final TrialDatasetListFragment fragment;
    final ObservationGroup group;

    DatasetForceSiteEvent(TrialDatasetListFragment fragment, ObservationGroup group) {
        this.fragment = fragment;
        this.group = group;
        put("dataset_id", group.getId());
    }
}
