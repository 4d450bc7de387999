/*
 * Each call returns a new random (version 4) UUID as a string.
 */
package com.elberix.evrivel.quicktrialscore.utils

import java.util.UUID

class UUIDProvider {
    fun generateUUID(): String {
        return UUID.randomUUID().toString()
    }
}
