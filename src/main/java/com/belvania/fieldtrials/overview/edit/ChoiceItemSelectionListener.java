/*
 * Callback that receives the Choice object that was selected.
 */
package com.belvania.fieldtrials.overview.edit;

import com.belvania.fieldtrials.views.widgets.helpers.Choice;

interface ChoiceItemSelectionListener {
    void onSelect(Choice choice);
}
