/*
 * Declares the contract for turning a string into a long checksum or a normalized string.
 */
package app.filter.codec;

public interface TextTransformer {
    long checksum(String input);

    String normalize(String input);
}
