/*
 * Six environment constants in fixed order, with a private EnumEntries list built from values().
 */
package app.core;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Environment2 {
    SFSA,
    DEVELOP,
    STAGING,
    PRODUCTION,
    LOCAL,
    CUSTOM;

    private static final EnumEntries<Environment2> entries = EnumEntriesKt.enumEntries(values());
}
