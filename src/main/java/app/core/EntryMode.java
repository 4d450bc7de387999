/*
 * Three entry modes, with a private entries list built from values().
 */
package app.core;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EntryMode {
    EMPTY, CREATE, SELECT;

    private static final EnumEntries<EntryMode> entries = EnumEntriesKt.enumEntries(values());
}
