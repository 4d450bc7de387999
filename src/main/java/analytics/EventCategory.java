/*
 * Lists seven event categories, with a private Kotlin EnumEntries view built once from values().
 */
package analytics;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EventCategory {
    USER_INTERACTION,
    NAVIGATION,
    USER_MESSAGE,
    TASK,
    SYSTEM_EVENT,
    USER_LIFECYCLE,
    ERROR,
    ;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
