package app.messages.android;

import com.belvania.fieldtrials.utils.LogUtils;

/**
 * The app log (written from its callers): utils.LogUtils under the names these callers use; every
 * line goes to Sentry as a breadcrumb shaped "level/tag: msg", with the exception's message appended.
 */
public final class Logger {
    private Logger() {
    }

    public static void log(String tag, String msg) {
        LogUtils.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        LogUtils.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        LogUtils.w(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        LogUtils.e(tag, msg, t);
    }

    public static void e(String tag, String msg, Throwable t) {
        LogUtils.e(tag, msg, t);
    }
}
