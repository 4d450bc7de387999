package app.core;

public enum Environment2 {
    SFSA,
    DEVELOP,
    STAGING,
    PRODUCTION,
    LOCAL,
    CUSTOM;

    /**
     * Declaration order sets ordinal(); reordering changes any stored ordinals.
     */
    private static final Xe.a_2 entries = Xe.b_2.a(values());
}
