/*
 * Checked exception with no message or cause; callers must declare or catch it.
 */
package com.elberix.evrivel.quicktrialscore.sync.exceptions

class ConfirmationException : Exception()
