/*
 * Date helpers working in whole days, with today's date read in the system time zone.
 */
package app.core

import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

val LocalDate.Companion.today: LocalDate
    get() = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date

/**
 * Counts milliseconds from the epoch to the date's start; epoch day 1 gives 86,400,000.
 */
val LocalDate.millis get() = toEpochDays() * 24L * 60L * 60L * 1000L

/**
 * Two nulls count as the same day.
 */
fun sameDay(a: LocalDate?, b: LocalDate?)= a?.toEpochDays() == b?.toEpochDays()
