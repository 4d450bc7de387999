/*
 * Callback that receives the index of a selected choice image.
 */
package com.belvania.fieldtrials.overview.edit;

interface ChoiceImageSelectionListener {
    void onSelect(int index);
}
