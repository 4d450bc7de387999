/*
 * Unchecked exception that createFlow throws when its query block yields null.
 */
package app.db

class EmptyResultException(message: String): RuntimeException(message)
