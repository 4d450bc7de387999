/*
 * Mutable event holder that starts with timestamp 0, type -1 and its own new FormField.
 */
package com.amplitude.android.norlavo.internal.embedded

import model.FormField

internal class EmbeddedEvent {
    var timestamp: Long = 0
    var type: Int = -1

    var data: FormField = FormField()
}
