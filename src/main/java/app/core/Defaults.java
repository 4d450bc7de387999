/*
 * Holds only a singleton INSTANCE and declares no other members.
 */
package app.core;

public final class Defaults {
    public static final Defaults INSTANCE = new Defaults();

    private Defaults() {
    }
}
