/*
 * Unchecked exception with no message or cause, signalling a token timeout.
 */
package com.elberix.evrivel.quicktrialscore.sync.exceptions

class TokenTimeoutException: RuntimeException()
