/*
 * Analytics payload for opening a dataset straight into measurement, skipping dimensions; the map
 * holds only dataset_id, the group's id.
 */
package app.selection;

import app.chart.ObservationGroup;

import java.util.HashMap;

class DatasetSkipDimensionsEvent extends HashMap<String, Object> {
    final TrialDatasetListFragment fragment;
    final ObservationGroup group;

    DatasetSkipDimensionsEvent(TrialDatasetListFragment fragment, ObservationGroup group) {
        this.fragment = fragment;
        this.group = group;
        put("dataset_id", group.getId());
    }
}
