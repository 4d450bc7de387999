/*
 * Predicate that decides whether a single string value matches.
 */
package app.functional;

public interface StringMatcher {
    boolean matches(String value);
}
