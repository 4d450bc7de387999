/*
 * Holds two integer view id resource values in static final fields, which are assigned once in the
 * static initializer.
 */
package app.window;

/**
 * View id resource values.
 */
public abstract class ThemeResIds {
    public static final int firstResId;
    public static final int secondResId;

    static {
        firstResId = 2131296992;
        secondResId = 2131297234;
    }
}
