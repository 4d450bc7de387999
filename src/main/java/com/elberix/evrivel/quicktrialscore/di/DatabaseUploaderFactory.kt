/*
 * Assembles a DefaultDatabaseUploader, exposed as DatabaseUploader, from four values the caller
 * passes as Koin parameters: a FileUploader, a confirmation handler, a DatabasePathProvider and an
 * AnalyticService. Nothing is read from the scope. Each value is looked up by type, so its
 * position in the parameters does not matter. The checks run in the order written, so the first
 * missing type throws DefinitionParameterException naming it, and the later ones are never
 * examined.
 */
package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.analytics.AnalyticService
import com.elberix.evrivel.quicktrialscore.sync.database.DatabasePathProvider
import com.elberix.evrivel.quicktrialscore.sync.database.DatabaseUploadConfirmationHandler
import com.elberix.evrivel.quicktrialscore.sync.database.DatabaseUploader
import com.elberix.evrivel.quicktrialscore.sync.database.DefaultDatabaseUploader
import com.elberix.evrivel.quicktrialscore.sync.database.FileUploader
import org.koin.core.error.DefinitionParameterException
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.ext.getFullName

internal object DatabaseUploaderFactory : (Scope, ParametersHolder) -> DatabaseUploader {

    override fun invoke(scope: Scope, parameters: ParametersHolder): DatabaseUploader {
        val s3Uploader = parameters.getOrNull<FileUploader>()
            ?: throw DefinitionParameterException("No value found for type '${FileUploader::class.getFullName()}'")
        val databaseUploadConfirmationHandler =
            parameters.getOrNull<DatabaseUploadConfirmationHandler>()
                ?: throw DefinitionParameterException("No value found for type '${DatabaseUploadConfirmationHandler::class.getFullName()}'")
        // The path provider is passed in rather than resolved here, so the caller chooses which
        // one the uploader uses, for example one built by DatabasePathProviderFactory.
        val databasePathProvider = parameters.getOrNull<DatabasePathProvider>()
            ?: throw DefinitionParameterException("No value found for type '${DatabasePathProvider::class.getFullName()}'")
        val analyticService = parameters.getOrNull<AnalyticService>()
            ?: throw DefinitionParameterException("No value found for type '${AnalyticService::class.getFullName()}'")
        return DefaultDatabaseUploader(
            s3Uploader,
            databaseUploadConfirmationHandler,
            databasePathProvider,
            analyticService
        )
    }
}
