/*
 * Holds an optional Compressor, null until the caller assigns one.
 */
package com.elberix.evrivel.quicktrialscore.networking.utils

class CompressionPluginConfig {
    var compressor: Compressor? = null
}
