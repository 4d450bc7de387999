/*
 * Mutable record holding a timestamp, an integer type and a j_2 payload.
 */
package com.amplitude.android.internal.embedded

import W7.j_2

class EmbeddedEvent {
    public var timestamp: Long = 0L
    public var type: Int = -1
    /**
     * Each instance starts with its own new j_2.
     */
    public var data: j_2 = j_2()
}
