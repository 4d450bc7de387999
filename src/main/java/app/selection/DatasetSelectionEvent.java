/*
 * Analytics payload for the tap that opens a dataset; the map carries only the group's id under
 * dataset_id.
 */
package app.selection;

import app.chart.ObservationGroup;

import java.util.HashMap;

class DatasetSelectionEvent extends HashMap<String, Object> {
    final TrialDatasetListFragment fragment;
    final ObservationGroup group;

    DatasetSelectionEvent(TrialDatasetListFragment fragment, ObservationGroup group) {
        this.fragment = fragment;
        this.group = group;
        put("dataset_id", group.getId());
    }
}
