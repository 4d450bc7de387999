/*
 * Analytics payload for opening a dataset on the overview screen; only the group's id goes into
 * the map, as dataset_id.
 */
package app.selection;

import app.chart.ObservationGroup;

import java.util.HashMap;

class DatasetOverviewEvent extends HashMap<String, Object> {
    final TrialDatasetListFragment fragment;
    final ObservationGroup group;

    DatasetOverviewEvent(TrialDatasetListFragment fragment, ObservationGroup group) {
        this.fragment = fragment;
        this.group = group;
        put("dataset_id", group.getId());
    }
}
