/*
 * Callback contract for an observation filter control: one call opens the search screen, the other
 * removes a picked entry by its index.
 */
package com.belvania.fieldtrials.overview.filters.components;

public interface FilterObservationPresenter {
    void onOpenObservationSearch();
    void onObservationRemoved(int idx);
}
