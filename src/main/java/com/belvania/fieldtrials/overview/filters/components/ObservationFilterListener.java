/*
 * Receives toggled unit indexes and requests to show more units.
 */
package com.belvania.fieldtrials.overview.filters.components;

public interface ObservationFilterListener {
    void onItemToggled(int index);
    void onShowMore();
}
