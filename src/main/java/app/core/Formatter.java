/*
 * Turns a kotlinx LocalDate into a display string.
 */
package app.core;

import kotlinx.datetime.LocalDate;

public interface Formatter {

    String format(LocalDate date);
}
