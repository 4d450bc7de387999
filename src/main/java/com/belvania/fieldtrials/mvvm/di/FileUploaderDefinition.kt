/*
 * Supplies the FileUploader as a CloudStorageUploader built from the Android context Koin was
 * started with. androidContext() fails if no such context was registered.
 */
package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.sync.database.FileUploader
import com.belvania.fieldtrials.sync.CloudStorageUploader
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FileUploaderDefinition : Function2<Scope, ParametersHolder, FileUploader> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): FileUploader =
        CloudStorageUploader(scope.androidContext())
}
