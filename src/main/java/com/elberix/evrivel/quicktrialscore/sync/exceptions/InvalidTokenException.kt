/*
 * Unchecked exception with no message or cause, signalling an invalid token.
 */
package com.elberix.evrivel.quicktrialscore.sync.exceptions

class InvalidTokenException : RuntimeException()
