/*
 * Exception subclass that carries only a message, with no cause.
 */
package contentconverter

class ContentConverterException(message: String) : Exception(message)
