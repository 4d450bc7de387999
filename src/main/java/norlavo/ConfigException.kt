/*
 * Defines a checked exception that carries only a message string.
 */
package norlavo

class ConfigException(message: String) : Exception(message)
