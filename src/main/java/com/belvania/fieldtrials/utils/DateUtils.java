/*
 * Holds shared date formats for calendar dates, server timestamps in UTC, local timestamps and
 * file names, plus helpers for showing, checking and comparing dates. Year 1 marks an empty date:
 * formatDate shows exactly 0001-01-01 at local midnight as an empty string, while isEmptyDate
 * treats any moment in year 1 as empty. Every format uses the US locale so digits and separators
 * do not change with the device language.
 */
package com.belvania.fieldtrials.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String SERVER_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    public static final String SERVER_TIMESTAMP_TIMEZONE = "UTC";
    public static final String LOCAL_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    /**
     * No time zone is set on this one, so it keeps the device zone, unlike the file-name and
     * server formats.
     */
    public static final DateFormat DATE_DATE_FORMAT = new SimpleDateFormat(DATE_FORMAT, Locale.US);

    private static final String FILENAME_TIMESTAMP_FORMAT = "yyyyMMdd_HHmmss";
    public static final DateFormat FILENAME_TIMESTAMP_DATE_FORMAT = new SimpleDateFormat(FILENAME_TIMESTAMP_FORMAT, Locale.US);
    public static final DateFormat SERVER_TIMESTAMP_DATE_FORMAT;
    public static final DateFormat LOCAL_TIMESTAMP_DATE_FORMAT;

    static {
        // File-name stamps use UTC, the same zone as server timestamps, not the device zone.
        FILENAME_TIMESTAMP_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone(SERVER_TIMESTAMP_TIMEZONE));

        SERVER_TIMESTAMP_DATE_FORMAT = new SimpleDateFormat(SERVER_TIMESTAMP_FORMAT, Locale.US);
        SERVER_TIMESTAMP_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone(SERVER_TIMESTAMP_TIMEZONE));

        LOCAL_TIMESTAMP_DATE_FORMAT = new SimpleDateFormat(LOCAL_TIMESTAMP_FORMAT, Locale.US);
        // The local format has no zone marker and uses the default zone as it was when the class
        // loaded.
        LOCAL_TIMESTAMP_DATE_FORMAT.setTimeZone(TimeZone.getDefault());
    }

    public static String formatDate(Date date) {
        // Uses the device locale's default date style.
        DateFormat df = SimpleDateFormat.getDateInstance();
        return formatDate(date, df);
    }

    public static String formatDate(Date date, DateFormat df) {
        // 0001-01-01 marks an empty date and is shown as an empty string
        Date EMPTY_TIME = new GregorianCalendar(1,0,1).getTime();
        if (date == null || date.equals(EMPTY_TIME)) {
            return "";
        } else {
            return df.format(date);
        }
    }

    public static Calendar dateToCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    public static boolean isEmptyDate(Date date) {
        if (date == null)
            return true;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Any moment in year 1, judged in the device zone, counts as empty, not only its first
        // day.
        return calendar.get(Calendar.YEAR) == 1;
    }

    public static int diffDays(Date start, Date end) {
        // Partial days round up: end 36 hours after start gives 1.5 and returns 2, while end 36
        // hours before start gives -1.5 and ceil returns -1.
        double diff = (end.getTime() - start.getTime()) / 1000d / 86400d;
        return (int)Math.ceil(diff);
    }
}
