/*
 * Assembles a DatabaseUploader in stages. It first resolves the file uploader, the confirmation
 * handler, the server and the tenant code. Next it obtains a DatabasePathProvider under the
 * "withParams" qualifier using the server and tenant. Finally it requests the uploader itself
 * under the same qualifier, with the four collaborators wrapped in DatabaseUploaderParams.
 */
package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.analytics.AnalyticService
import com.elberix.evrivel.quicktrialscore.sync.database.DatabasePathProvider
import com.elberix.evrivel.quicktrialscore.sync.database.DatabaseUploadConfirmationHandler
import com.elberix.evrivel.quicktrialscore.sync.database.DatabaseUploader
import com.elberix.evrivel.quicktrialscore.sync.database.FileUploader
import com.elberix.evrivel.quicktrialscore.utils.Server
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object DatabaseUploaderDefinition : Function2<Scope, ParametersHolder, DatabaseUploader> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): DatabaseUploader {
        val uploader: FileUploader = scope.get()
        val handler: DatabaseUploadConfirmationHandler = scope.get()
        val server: Server = scope.get()
        // This reads the same "tenant" definition that ApiDefinition reads lazily, but here it is
        // read once, when the uploader is assembled.
        val tenantCode: String = scope.get(named("tenant"))
        val pathProvider: DatabasePathProvider = scope.get(
            named("withParams"),
            DatabasePathProviderParams(server, tenantCode)
        )
        val analytic: AnalyticService = scope.get()
        // The path provider has to exist before this lookup because it is one of the parameters
        // passed in.
        return scope.get(
            named("withParams"),
            DatabaseUploaderParams(uploader, handler, pathProvider, analytic)
        )
    }
}
