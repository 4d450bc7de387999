/*
 * Callback that receives a chosen filter date, or null once the filter is cleared.
 */
package com.belvania.fieldtrials.overview.filters.components;

import java.util.Date;

public interface DateListener {
    void onDateChanged(Date date);
}
