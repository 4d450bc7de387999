/*
 * Records log messages only as Sentry breadcrumbs, not in the system log, and serializes objects
 * to JSON with the shared mapper.
 */
package com.belvania.fieldtrials.utils;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.sentry.Sentry;

public class LogUtils {
    private static final String TAG = "LogUtils";

    public static void i(String tag, String msg) {
        log("I", tag, msg, null);
    }

    public static void d(String tag, String msg) {
        log("D", tag, msg, null);
    }

    public static void w(String tag, String msg) {
        log("W", tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        log("E", tag, msg, t);
    }

    private static void log(String level, String tag, String msg, Throwable t) {
        // Builds text such as "E/Tag: message e: cause"; only the throwable's localized message is
        // kept, not its stack trace.
        msg = level + "/" + tag + ": " + msg;
        if (t != null)
            msg += " e: " + t.getLocalizedMessage();

        Sentry.addBreadcrumb(msg);
    }

    public static String serializeObject(Object value) {
        try {
            return JSONUtils.mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            e(TAG, "error while serializing object", e);
            // A serialization failure is logged and yields null, so callers must handle null.
            return null;
        }
    }
}
