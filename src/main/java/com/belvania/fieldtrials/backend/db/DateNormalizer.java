/*
 * Turns a date string laid out as four year digits, a separator, two month digits, a separator and
 * two day digits into a valid zero-padded yyyy-MM-dd date. It replaces non-positive parts with
 * fixed defaults, rolls months past December into later years and clamps the day to the month's
 * length.
 */
package com.belvania.fieldtrials.backend.db;

import java.util.Locale;

class DateNormalizer {

    private int daysInMonth(int year, int month) {
        switch(month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                return 31;
            case 2:
                if (this.isLeapYear(year)) {
                    return 29;
                }
                return 28;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            
        }
        throw new IllegalArgumentException("invalid month: " + month);
    }

    private boolean isLeapYear(int year) {
        // Gregorian rule: 1900 is not a leap year, but 2000 is.
        return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
    }
    
    String normalizeDate(String s) {
        // Reads fixed positions, so input shorter than ten characters throws
        // StringIndexOutOfBoundsException, and non-digit parts throw NumberFormatException.
        int year = Integer.parseInt(s.substring(0, 4));
        int month = Integer.parseInt(s.substring(5, 7));
        int day = Integer.parseInt(s.substring(8, 10));
        year = (year <= 0) ? 2024 : year;
        month = (month <= 0) ? 1 : month;
        day = (day <= 0) ? 1 : day;
        // Months past December roll over into the following years
        if (month > 12) {
            // Example: month 14 becomes 13, the year gains 1, and the month becomes 2. The
            // decrement keeps month 24 at 12 rather than 0.
            month--;
            year += month / 12;
            month = month % 12 + 1;
        }

        // Clamp the day to the length of the month
        int days = this.daysInMonth(year, month);
        // For example, 2023-02-30 becomes 2023-02-28.
        day = (day > days) ? days : day;
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }
    
}
