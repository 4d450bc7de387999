/*
 * Formats numbers, text and dates for display in the device locale, turning null arguments into
 * empty strings.
 */
package com.belvania.fieldtrials.utils;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;

public class FormattingUtils {
    /**
     * Plain decimal with at least one integer digit and up to 15 fraction digits: 0.5 gives "0.5"
     * and 3.0 gives "3", using the default locale's decimal separator.
     */
    public final static DecimalFormat decimalFormat = new DecimalFormat("#0.###############");

    public static String formatFraction(long num, long denom) {
        return String.format(Locale.getDefault(), "%d/%d", num, denom);
    }

    public static String formatNumber(Integer value) {
        if (value == null)
            return "";
        return String.format(Locale.getDefault(), "%d", value);
    }

    public static String formatNumber(BigInteger value) {
        if (value == null)
            return "";
        return String.format(Locale.getDefault(), "%d", value);
    }

    public static String formatNumber(Long value) {
        if (value == null)
            return "";
        return String.format(Locale.getDefault(), "%d", value);
    }

    public static String formatNumber(Double value) {
        if (value == null)
            return "";
        // Always two decimals with the locale's separator, e.g. 2.5 gives "2.50", or "2,50" where
        // a comma is the separator.
        return String.format(Locale.getDefault(), "%.2f", value);
    }

    public static String formatText(String value, Object... args) {
        if (value == null)
            value = "";
        // Without arguments the text is returned untouched, so a literal % in it never reaches
        // String.format.
        if (args.length == 0)
            return value;
        return String.format(Locale.getDefault(), value, args);
    }

    public static String formatDate(Date value) {
        return DateUtils.formatDate(value);
    }
}
