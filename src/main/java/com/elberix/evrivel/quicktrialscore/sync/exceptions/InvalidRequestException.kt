/*
 * Unchecked exception carrying no message or cause, signalling an invalid request.
 */
package com.elberix.evrivel.quicktrialscore.sync.exceptions

class InvalidRequestException: RuntimeException()
