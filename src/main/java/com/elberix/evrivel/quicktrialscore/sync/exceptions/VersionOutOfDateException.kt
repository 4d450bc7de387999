/*
 * Unchecked exception with no message or cause, signalling an out-of-date version.
 */
package com.elberix.evrivel.quicktrialscore.sync.exceptions

class VersionOutOfDateException : RuntimeException()
