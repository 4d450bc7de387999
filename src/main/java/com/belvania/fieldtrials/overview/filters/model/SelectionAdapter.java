/*
 * Indexed read view of a selectable list: item names, selection, count and expanded state.
 */
package com.belvania.fieldtrials.overview.filters.model;

public interface SelectionAdapter {
    String name(int idx);

    boolean isSelected(int idx);

    int count();

    boolean isExpanded();
}
