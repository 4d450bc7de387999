/*
 * Lists four sign-in providers, with a private Kotlin EnumEntries view built from values().
 */
package auth2;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AuthProvider {
    GOOGLE,
    MICROSOFT,
    PASSWORD,
    APPLE;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
