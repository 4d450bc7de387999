/*
 * Declares callbacks for a changed search query and for a changed unit-and-index range.
 */
package com.belvania.fieldtrials.overview.filters.components;

public interface FilterChangeListener {

   void onQueryChanged(String query);

   void onRangeChanged(int unit, int index);
}
