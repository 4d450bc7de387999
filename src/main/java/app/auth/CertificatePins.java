/*
 * Holds a fixed table that maps three host names to the set of SHA-256 pin strings accepted for
 * each. The table is read through the single static instance.
 */
package app.auth;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

import java.util.Map;
import java.util.Set;

public final class CertificatePins {
    public static final CertificatePins instance = new CertificatePins();
    /**
     * Primary pin set of five strings, which every host entry includes.
     */
    private static final Set appPins = SetsKt.setOf(new String[]{
            "sha256/hxqRlPTu1bMS/0DITB1SSu0vd4u/8l8TjPgfaAp63Gc=",
            "sha256/Vfd95BwDeSQo+NUYxVEEIlvkOlWY2SalKK1lPhzOx78=",
            "sha256/QXnt2YHvdHR3tJYmQIr0Paosp6t/nggsEGD4QJZ3Q0g=",
            "sha256/mEflZT5enoR1FuXLgYYGqnVEoZvmf9c2bVBpiOjYQ0c=",
            "sha256/CLOmM1/OXvSPjw5UOYbAf9GKOxImEp9hhku9W90fHMk="});
    /**
     * Backup pin set of two strings, which is added to the primary set for every host.
     */
    private static final Set backupPins = SetsKt.setOf(new String[]{
            "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=",
            "sha256/diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI="});
    // every host accepts both the app pins and the backup pins
    private static final Map pinsByHost = MapsKt.mapOf(
            TuplesKt.to("app.company.example", SetsKt.plus(appPins, (Iterable) backupPins)),
            TuplesKt.to("staging.company.example", SetsKt.plus(appPins, (Iterable) backupPins)),
            TuplesKt.to("develop.company.example", SetsKt.plus(appPins, (Iterable) backupPins)));
    /**
     * Constant of 8. Each host's set currently holds 5 + 2 = 7 entries, because none of the
     * primary and backup strings repeat.
     */
    public static final int maxPins = 8;

    /**
     * The constructor is private, so the static field is the only instance.
     */
    private CertificatePins() {
    }

    /**
     * Returns the shared static map itself rather than a copy.
     */
    public final Map getPinsByHost() {
        return pinsByHost;
    }
}
