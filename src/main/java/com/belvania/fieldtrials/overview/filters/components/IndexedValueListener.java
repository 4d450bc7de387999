/*
 * Callback for a value change or a removal at a list index.
 */
package com.belvania.fieldtrials.overview.filters.components;

public interface IndexedValueListener {
    void onValueChanged(int index, int value);
    void onItemRemoved(int index);
}
