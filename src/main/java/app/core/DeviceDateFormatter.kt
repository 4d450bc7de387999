package app.core

import app.messages.android.DateFormats
import kotlinx.datetime.LocalDate
import java.util.GregorianCalendar

/**
 * Shows a date in the device's date style, as the screens show dates (DateFormats).
 */
class DeviceDateFormatter : Formatter {
    override fun format(date: LocalDate): String =
        DateFormats.format(GregorianCalendar(date.year, date.monthNumber - 1, date.dayOfMonth).time)
}
