/*
 * Maps a boolean to a long: true gives 1, false gives 0.
 */
package app.core;

public abstract class BooleanUtils {

    public static final long toLong(boolean flag) {
        if (flag) {
            return 1L;
        }
        return 0L;
    }
}
