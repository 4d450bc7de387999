package com.elberix.evrivel.quicktrialscore.networking.utils

internal class CompressionPluginConfig {
    var compressor: Compressor? = null
}
