package app.messages.android

import com.belvania.fieldtrials.utils.DateUtils
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Date formatting shared by the screens, after com.belvania.fieldtrials.utils.DateUtils: dates are
 * shown in the device's date style, and exchanged as yyyy-MM-dd.
 */
object DateFormats {

    /** Shows a date in the device's date style; an empty date (0001-01-01) or null gives "". */
    @JvmStatic
    fun format(date: Date?): String = DateUtils.formatDate(date)

    @JvmStatic
    fun formatDate(date: Date?): String = DateUtils.formatDate(date)

    /** A new yyyy-MM-dd format on each call, as SimpleDateFormat is not thread safe. */
    @JvmStatic
    fun dateFormat(): DateFormat = SimpleDateFormat(DateUtils.DATE_FORMAT, Locale.US)

    @JvmStatic
    fun getDateFormat(): DateFormat = dateFormat()

    @JvmStatic
    fun toCalendar(date: Date): Calendar = DateUtils.dateToCalendar(date)
}
