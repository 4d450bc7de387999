/*
 * Holds the four collaborators a DatabaseUploader needs. When invoked, it wraps them in a new Koin
 * ParametersHolder in the order uploader, confirmation handler, path provider, analytics, matching
 * the lambda DatabaseUploaderDefinition passes to its "withParams" lookup.
 */
package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.analytics.AnalyticService
import com.elberix.evrivel.quicktrialscore.sync.database.DatabasePathProvider
import com.elberix.evrivel.quicktrialscore.sync.database.DatabaseUploadConfirmationHandler
import com.elberix.evrivel.quicktrialscore.sync.database.FileUploader
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

internal class DatabaseUploaderParams(
    private val uploader: FileUploader,
    private val confirmationHandler: DatabaseUploadConfirmationHandler,
    private val pathProvider: DatabasePathProvider,
    private val analytic: AnalyticService
) : () -> ParametersHolder {
    override fun invoke(): ParametersHolder = parametersOf(uploader, confirmationHandler, pathProvider, analytic)
}
