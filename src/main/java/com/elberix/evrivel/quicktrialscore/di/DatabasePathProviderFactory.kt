/*
 * Creates a DatabasePathProvider from the Server and database name in the Koin parameters, plus a
 * UUIDProvider made here. Both parameters are required, and the first one missing raises
 * DefinitionParameterException naming its type.
 */
package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.sync.database.DatabasePathProvider
import com.elberix.evrivel.quicktrialscore.utils.Server
import com.elberix.evrivel.quicktrialscore.utils.UUIDProvider
import org.koin.core.error.DefinitionParameterException
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.ext.getFullName

internal object DatabasePathProviderFactory : (Scope, ParametersHolder) -> DatabasePathProvider {

    override fun invoke(scope: Scope, parameters: ParametersHolder): DatabasePathProvider {
        val server = parameters.getOrNull<Server>()
            ?: throw DefinitionParameterException("No value found for type '${Server::class.getFullName()}'")
        // Found by type rather than position, so the database name should be the only String in
        // the parameters.
        val databaseName = parameters.getOrNull<String>()
            ?: throw DefinitionParameterException("No value found for type '${String::class.getFullName()}'")
        // A fresh UUIDProvider is made on every call rather than taken from the scope.
        val uuidProvider = UUIDProvider()
        return DatabasePathProvider(
            server,
            databaseName,
            uuidProvider
        )
    }
}
