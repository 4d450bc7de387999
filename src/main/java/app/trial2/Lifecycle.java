/*
 * Declares a start and a stop operation for implementers.
 */
package app.trial2;

public interface Lifecycle {

    void start();

    void stop();
}
