/*
 * Returns the current system time in epoch milliseconds through an instance method.
 */
package com.elberix.evrivel.quicktrialscore.utils

class TimeProvider {
    fun currentTimeInMillis(): Long {
        return System.currentTimeMillis()
    }
}
