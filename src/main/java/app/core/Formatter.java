package app.core;

import Pg.j_2;

public interface Formatter {

    /**
     * Implementations pick the output pattern; this interface fixes none.
     */
    String format(j_2 date);
}
