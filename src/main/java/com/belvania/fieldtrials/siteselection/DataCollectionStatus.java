/*
 * Classifies a scheduled data collection from its date and its counts of taken and total
 * measurements, and maps each status to a background drawable, with NONE falling through to the
 * plain one.
 */
package com.belvania.fieldtrials.siteselection;

import androidx.annotation.DrawableRes;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.utils.DateUtils;

import java.util.Date;

public enum DataCollectionStatus {
    DONE, IN_PROGRESS, FUTURE, LATE, NONE;

    /**
     * A missing date returns NONE before the counts are checked. Otherwise completion beats the
     * date, so 0 done of 0 total is DONE. Failing that, the sign of the day difference picks the
     * status: positive is FUTURE, negative is LATE and zero is IN_PROGRESS.
     */
    public static DataCollectionStatus forDate(Date scheduledDate, long done, long total) {
        if (scheduledDate == null) {
            return NONE;
        }

        Date today = new Date();
        int diffDays = DateUtils.diffDays(today, scheduledDate);

        if (done >= total) {
            return DONE;
        } else if (diffDays > 0) {
            return FUTURE;
        } else if (diffDays < 0) {
            return LATE;
        } else {
            return IN_PROGRESS;
        }
    }

    @DrawableRes
    public int backgroundResource() {
        switch (this) {
            case DONE:
                return R.drawable.missing_measurements_background_done;
            case IN_PROGRESS:
                return R.drawable.missing_measurements_background_in_progress;
            case FUTURE:
                return R.drawable.missing_measurements_background_future;
            case LATE:
                return R.drawable.missing_measurements_background_late;
            default:
                return R.drawable.missing_measurements_background;
        }
    }
}
