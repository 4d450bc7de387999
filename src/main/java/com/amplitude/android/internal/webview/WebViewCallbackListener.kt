/*
 * Holds a mutable event record nested inside an otherwise empty listener class.
 */
package com.amplitude.android.internal.webview

import U7.j_2

class WebViewCallbackListener {

    class BrowserEvent {
        /**
         * Starts at -1 until a caller assigns a type.
         */
        var type = -1
        var data = j_2()
        var timestamp: Long = 0L
    }
}
