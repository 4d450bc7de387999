/*
 * Koin factory for FileManagerInterface: it resolves the FileManager and the analytics interface
 * from the scope and wraps the FileManager in a FileManagerWrapper that also receives the
 * analytics instance.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import app.media.FileManager
import com.belvania.fieldtrials.overview.edit.data.FileManagerInterface
import com.belvania.fieldtrials.overview.edit.data.FileManagerWrapper

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FileManagerWrapperFactory: (Scope, ParametersHolder) -> FileManagerInterface {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): FileManagerInterface {
        val fileManager = scope.get<FileManager>()
        val evriVelAnalyticsInterface = scope.get<EvriVelAnalyticsInterface>()
        // Callers get the wrapper typed as the interface, never the bare FileManager.
        return FileManagerWrapper(
            fileManager,
            evriVelAnalyticsInterface
        )
    }
}
