/*
 * Callback contract through which a date filter control reports the date the user picked.
 */
package com.belvania.fieldtrials.overview.filters.components;

import java.util.Date;

public interface FilterDatePresenter {
    void onDateSelected(Date date);
}
