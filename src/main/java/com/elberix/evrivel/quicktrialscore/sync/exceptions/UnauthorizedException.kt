/*
 * Unchecked exception with no message or cause, signalling an unauthorized call.
 */
package com.elberix.evrivel.quicktrialscore.sync.exceptions

class UnauthorizedException: RuntimeException()
