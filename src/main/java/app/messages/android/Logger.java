package app.messages.android;

import io.sentry.Sentry;

/**
 * The app log (written from its callers; the same contract as utils.LogUtils): every line goes to
 * Sentry as a breadcrumb shaped "level/tag: msg", with the exception's message appended.
 */
public final class Logger {
    private Logger() {
    }

    public static void log(String tag, String msg) {
        write("D", tag, msg, null);
    }

    public static void info(String tag, String msg) {
        write("I", tag, msg, null);
    }

    public static void warn(String tag, String msg) {
        write("W", tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable t) {
        write("E", tag, msg, t);
    }

    public static void e(String tag, String msg, Throwable t) {
        write("E", tag, msg, t);
    }

    private static void write(String level, String tag, String msg, Throwable t) {
        msg = level + "/" + tag + ": " + msg;
        if (t != null)
            msg += " e: " + t.getLocalizedMessage();

        Sentry.addBreadcrumb(msg);
    }
}
