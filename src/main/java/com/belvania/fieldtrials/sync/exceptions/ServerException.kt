/*
 * Declares an exception type with no message, cause or fields.
 */
package com.belvania.fieldtrials.sync.exceptions

class ServerException : Exception()
