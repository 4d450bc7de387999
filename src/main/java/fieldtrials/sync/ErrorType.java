/*
 * Lists the failure categories a sync can end with; SyncService.SyncState keeps one in its error
 * field, and LOOKUP caches the constants as EnumEntries.
 */
package fieldtrials.sync;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ErrorType {
    AUTHENTICATION_ERROR,
    AUTHORIZATION_ERROR,
    CLIENT_ERROR,
    NETWORK_ERROR,
    SERVER_ERROR,
    TENANT_EXPIRED_ERROR,
    TRIAL_PERMISSION_ERROR,
    VERSION_OUT_OF_DATE_ERROR,
    OUT_OF_MEMORY_ERROR,
    PARSING_ERROR,
    UNKNOWN_ERROR;

    private static final EnumEntries LOOKUP = EnumEntriesKt.enumEntries(values());
}
