/*
 * Enumerates nineteen screen identifiers. Declaration order fixes each constant's ordinal(), so
 * inserting or reordering constants changes those ordinal values.
 */
package analytics;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ScreenName {
    LOGIN,
    SELECT_TENANT,
    TRIAL_LIST_COMMON,
    TRIAL_DETAIL,
    UPDATE_AVAILABLE_DIALOG,
    UPDATE_REQUIRED_DIALOG,
    DATASET_SELECTION,
    SITE_SELECTION,
    OVERVIEW_SITE_SELECTION,
    OVERVIEW,
    SYNC_V2,
    SYNC_V1,
    CHOICE_IMAGE_FULLSCREEN,
    MAIN_TRIAL_LIST,
    MAIN_VISIT_LIST,
    MAIN_FILTER,
    CREATE_VISIT_SCREEN,
    ABOUT_SCREEN,
    LEGACY_MEASUREMENT_ACTIVITY,
    ;

    /**
     * Kotlin EnumEntries view over values(), built once when the class loads.
     */
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
