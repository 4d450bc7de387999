/*
 * Stateless configuration block that sets the compression plugin's compressor to the shared
 * Compressor object whenever it is applied.
 */
package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.networking.utils.CompressionPluginConfig
import com.elberix.evrivel.quicktrialscore.networking.utils.Compressor

internal object CompressionConfiguration : (CompressionPluginConfig) -> Unit {
    override fun invoke(install: CompressionPluginConfig) {
        install.compressor = Compressor
    }
}
