/*
 * Singleton that builds reference names by appending a number to a fixed prefix, so format(3)
 * gives "ObservationReference_3".
 */
package app.database;

public final class ObservationReferenceFactory {
    public static final ObservationReferenceFactory INSTANCE = new ObservationReferenceFactory();

    public final String format(int num) {
        return "ObservationReference_" + num;
    }

    private ObservationReferenceFactory() {
    }
}
