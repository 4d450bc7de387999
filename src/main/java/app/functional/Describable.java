/*
 * Contract for objects that can return a text description of themselves.
 */
package app.functional;

public interface Describable {
    String describe();
}
