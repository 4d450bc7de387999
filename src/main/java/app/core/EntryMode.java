package app.core;

public enum EntryMode {
    EMPTY, CREATE, SELECT;

    /**
     * Built once from values(), which lists constants in declaration order.
     */
    private static final Xe.a_2 entries = Xe.b_2.a(values());
}
