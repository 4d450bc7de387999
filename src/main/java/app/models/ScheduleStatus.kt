/*
 * Classifies a schedule by its completion counts and by comparing its next date with today's date
 * in the system time zone.
 */
package app.models

import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.todayIn

enum class ScheduleStatus {
    DONE, IN_PROGRESS, FUTURE, LATE, NONE;

    companion object {
        /**
         * Counts are checked first: 3 of 3 complete gives DONE even when nextDate has passed;
         * otherwise a null date gives NONE.
         */
        fun statusFor(nextDate: LocalDate?, completeCount: Int, totalCount: Int): ScheduleStatus {
            if (completeCount >= totalCount) return DONE
            if (nextDate == null) return NONE
            val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
            // Positive when the next date lies after today, negative when it has passed
            val compare = today.daysUntil(nextDate)
            if (compare > 0) {
                return FUTURE
            } else if (compare < 0) {
                return LATE
            } else {
                // Zero days means the next date is today.
                return IN_PROGRESS
            }
        }
    }
}
