/*
 * Converts a kotlinx LocalDate to a java.util.Date at local midnight.
 */
@file:JvmName("TrialIndexApiToDataMapperKt")

package com.belvania.fieldtrials.mvvm.mapper.apitodata

import java.util.Calendar
import java.util.Date

import kotlinx.datetime.LocalDate

fun LocalDate.toDate(): Date {
    return Calendar.getInstance().run {
        set(this@toDate.year, this@toDate.monthNumber - 1, this@toDate.dayOfMonth, 0, 0, 0)
        set(Calendar.MILLISECOND, 0)
        time
    }
}
